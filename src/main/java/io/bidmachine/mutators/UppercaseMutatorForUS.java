package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;

public class UppercaseMutatorForUS extends BaseMutator implements Mutator {
    public UppercaseMutatorForUS(String aID) {
        super(aID);
    }

    @Override
    public FeatureRecord mutate(FeatureRecord aFeatureRecord) {
        // Stopped records pass through untouched.
        if (aFeatureRecord.isStopped()) return aFeatureRecord;

        String country = (String) aFeatureRecord.getOrDefault("country", null);

        // A null or missing country fails this check, so the record is left unchanged.
        if ("US".equals(country)) {
            String region = "region";
            String value = (String) aFeatureRecord.get(region);
            if (value != null) aFeatureRecord.overwrite(region, value.toUpperCase());
        }
        return aFeatureRecord;
    }
}
