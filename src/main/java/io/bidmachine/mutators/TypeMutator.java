/*
 * Normalises value types: categorical features become strings and continuous features become
 * Float. Categorical nulls and blank strings become "__NULL__", and other non-strings become their
 * toString(). Continuous nulls become NaN, other Numbers are narrowed with floatValue(), and
 * anything else throws MutatorException.
 */
package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * Values in {catFeatures} are presumably strings
 */
public class TypeMutator extends BaseMutator implements Mutator {

    private static final String NULL_CONSTANT = "__NULL__";

    private final Iterable<String> catFeatures;
    private final Iterable<String> contFeatures;

    public TypeMutator(String aID, Iterable<String> aCatFeatures, Iterable<String> aContFeatures) {
        super(aID);
        catFeatures = aCatFeatures;
        contFeatures = aContFeatures;
    }

    // Actually this mutator never stops the feature record processing
    @Override
    public FeatureRecord mutate(FeatureRecord aFeatureRecord) throws MutatorException {
        if (aFeatureRecord.isStopped()) {
            return aFeatureRecord;
        }

        for (String f : catFeatures) {
            Object v = aFeatureRecord.get(f);
            if (v == null) {
                aFeatureRecord.overwrite(f, NULL_CONSTANT);
            } else if (v instanceof String) {
                // Only blank strings are replaced; non-blank strings keep their spacing, because
                // trim() is used just for this test.
                if (((String) v).trim().isEmpty()) {
                    aFeatureRecord.overwrite(f, NULL_CONSTANT);
                }
            } else {
                aFeatureRecord.overwrite(f, v.toString());
            }

        }

        for (String f : contFeatures) {
            Object v = aFeatureRecord.get(f);
            if (v == null) {
                aFeatureRecord.overwrite(f, Float.NaN);
            } else if (v instanceof Float) {
                // already a float, nothing to convert
            } else if (v instanceof Number) {
                // Narrowing keeps only float accuracy, so a Double such as 0.1 or a Long above
                // 2^24 may change slightly.
                aFeatureRecord.overwrite(f, ((Number) v).floatValue());
            } else {
                // A numeric string such as "1.5" also ends up here, because strings are not
                // parsed.
                throw new MutatorException(String.format(
                        "Cannot convert to float a non-numeric feature: %s with value %s",
                        f, v));
            }
        }
        return aFeatureRecord;
    }

    @Override
    public Set<String> infoCalcFeatures() {
        return new HashSet<>();
    }

    @Override
    public Set<String> infoInputFeatures() {
        return new HashSet<>();
    }
}
