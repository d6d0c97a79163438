/*
 * Uppercases the "region" feature of records whose "country" is exactly "US", returning the same
 * record instance; stopped records and other countries pass through unchanged.
 */
package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;

import java.util.HashSet;
import java.util.Set;

public class UppercaseMutatorForUS extends BaseMutator implements Mutator {
    public UppercaseMutatorForUS(String aID) {
        super(aID);
    }

    @Override
    public FeatureRecord mutate(FeatureRecord aFeatureRecord) {
        if (aFeatureRecord.isStopped()) return aFeatureRecord;

        String country = (String) aFeatureRecord.getOrDefault("country", null);

        // Case-sensitive match, so "us" or a missing country skips the rewrite.
        if ("US".equals(country)) {
            String region = "region";
            String value = (String) aFeatureRecord.get(region);
            // A null region is left absent; for example "ca" becomes "CA".
            if (value != null) aFeatureRecord.overwrite(region, value.toUpperCase());
        }
        return aFeatureRecord;
    }

    @Override
    public Set<String> infoCalcFeatures() {
        // Empty because this mutator only rewrites the existing region.
        return new HashSet<>();
    }

    @Override
    public Set<String> infoInputFeatures() {
        return Set.of("country", "region");
    }
}
