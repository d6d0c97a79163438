package io.bidmachine.mutators;

import io.bidmachine.data.DataFrame;
import io.bidmachine.data.DataFrameException;
import io.bidmachine.data.DataFrameProblem;
import io.bidmachine.data.FeatureRecord;
import io.bidmachine.utils.CollectionUtils;
import io.bidmachine.utils.Tuple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Looks up a dataframe row by the values of keyFields and copies addedFields from it into the
 * record.
 */
public class LookupMutator extends BaseMutator implements Mutator {
    private final DataFrame dataframe;
    private final List<String> keyFields;
    private final List<String> addedFields;
    private final int overwritableStartPosition; // in addedFields, where the "overwritable" fields start. If there are no overwritable fields, the field value is the size of this array
    private final boolean allowsNotFound; // what if the key was not found? Do you still want to fill the corresponding variables with nulls?

    public LookupMutator(
            String aID,
            DataFrame aDf,
            List<String> aKeyFields,        // keys in the incoming FeatureRecords used for the lookup
            List<String> aAddedFieldsNotOverwritable,    // We will add these new values from the searched-for "row" to the found FeatureRecord
            List<String> aAddedFieldsOverwritable,        // We will add these new values from the searched-for "row" to the found FeatureRecord
            boolean aAllowsNotFound        // what if the key was not found? Do you still want to fill the corresponding variables with nulls?
    ) {
        super(aID);
        dataframe = aDf;
        keyFields = aKeyFields;
        boolean isOverwritableEmpty = aAddedFieldsOverwritable == null || aAddedFieldsOverwritable.isEmpty();
        boolean isNonOverwritableEmpty = aAddedFieldsNotOverwritable == null || aAddedFieldsNotOverwritable.isEmpty();
        if (isOverwritableEmpty && isNonOverwritableEmpty) {
            throw new IllegalArgumentException("Both overwritable and non-overwritable arrays cannot be empty at once");
        }
        // addedFields keeps the non-overwritable fields first and the overwritable ones after
        // them. An index >= overwritableStartPosition marks an overwritable field.
        if (isOverwritableEmpty) {
            addedFields = new ArrayList<>(aAddedFieldsNotOverwritable);
            overwritableStartPosition = aAddedFieldsNotOverwritable.size();
        } else if (isNonOverwritableEmpty) {
            addedFields = new ArrayList<>(aAddedFieldsOverwritable);
            overwritableStartPosition = 0;
        } else {
            overwritableStartPosition = aAddedFieldsNotOverwritable.size();
            addedFields = new ArrayList<>(aAddedFieldsNotOverwritable);
            addedFields.addAll(aAddedFieldsOverwritable);
        }
        allowsNotFound = aAllowsNotFound;
    }

    // Searches the dataframe by the key fields; returns the found row (or null) and a message when nothing was found
    Tuple<Map<String, Object>, String> lookup(FeatureRecord aFeatureRecord) throws MutatorException {
        // Only SEARCH_NOT_FOUND counts as "not found", giving a null row plus a message. Any other
        // dataframe problem becomes a MutatorException.
        String notFoundMessage = null;
        Object[] lookupFieldValues = aFeatureRecord.getObjectValues(keyFields);
        Map<String, Object> foundRow = null;
        try {
            foundRow = dataframe.getRowByKeyAsMapChecked(lookupFieldValues);
        } catch (DataFrameException ex) {
            if (ex.getProblem() != DataFrameProblem.SEARCH_NOT_FOUND) {
                throw new MutatorException(String.format("Lookup mutator %s can't perform a search due to an error with the indexed dataframe. %s", getId(), ex.getMessage()), ex);
            }
            notFoundMessage = String.format("cannot locate a row with %s", CollectionUtils.toStr(CollectionUtils.zip(keyFields.toArray(), lookupFieldValues)));
        }
        return new Tuple<>(foundRow, notFoundMessage);
    }

    @Override
    public FeatureRecord mutate(FeatureRecord aFeatureRecord) throws MutatorException {
        // Stopped records pass through unchanged.
        if (aFeatureRecord.isStopped()) {
            return aFeatureRecord;
        }

        Object[] lookupFieldValues;
        try {
            // The key values are read here first so that a missing key field fails with a
            // descriptive MutatorException. lookup reads them again.
            lookupFieldValues = aFeatureRecord.getObjectValues(keyFields);
        } catch (Exception ex) {
            throw new MutatorException(
                    String.format("Lookup mutator %s did not find some of the fields %s in the feature record. Original error message: %s",
                            getId(), CollectionUtils.toStr(keyFields), ex.getMessage()));
        }
        Tuple<Map<String, Object>, String> foundResult = lookup(aFeatureRecord);

        if (foundResult.x != null) {
            for (int i = 0; i < addedFields.size(); i++) {
                String addedField = addedFields.get(i);
                // First we check that the field has actually been found
                if (!foundResult.x.containsKey(addedField)) {
                    throw new MutatorException(String.format(
                            "Lookup mutator %s needs to get the field %s from the lookup-ed row, but there are no such field. List of fields in the lookup: %s ",
                            getId(), addedFields.get(i), CollectionUtils.toStr(foundResult.x.keySet())));
                }
                // Overwritable fields go through putOrOverwrite, and the others through put.
                if (i >= overwritableStartPosition) {
                    aFeatureRecord.putOrOverwrite(addedField, foundResult.x.get(addedField));
                } else {
                    aFeatureRecord.put(addedField, foundResult.x.get(addedField));
                }
            }
        } else if (allowsNotFound) {
            // When the key is not found, non-overwritable fields are set to null. Overwritable
            // fields keep any existing value and get null only when absent.
            for (int i = 0; i < addedFields.size(); i++) {
                if (i >= overwritableStartPosition) {
                    aFeatureRecord.putIfNotExists(addedFields.get(i), null);
                } else {
                    aFeatureRecord.put(addedFields.get(i), null);
                }
            }
        } else {
            // Without allowsNotFound, a missing row stops the record instead of throwing.
            aFeatureRecord.stop(String.format("%s doesn't contain record for %s", getId(), CollectionUtils.toStr(lookupFieldValues)));
        }
        return aFeatureRecord;
    }

    @Override
    public Set<String> infoCalcFeatures() {
        return new HashSet<>(addedFields);
    }


    @Override
    public Set<String> infoInputFeatures() {
        return new HashSet<>(keyFields);
    }
}
