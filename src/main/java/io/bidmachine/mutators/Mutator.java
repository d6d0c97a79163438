package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;

import java.util.Collection;
import java.util.Set;

/**
 * One processing step that adds or rewrites features of a FeatureRecord, identified by getId.
 */
public interface Mutator {

    String getId();

    // This version of mutate works with a single feature record
    FeatureRecord mutate(FeatureRecord aFeatureRecord) throws MutatorException;

    // and this version with a batch of feature records
    FeatureRecord[] mutate(Collection<FeatureRecord> aFeatureRecords) throws MutatorException;

    Set<String> infoCalcFeatures();   // introspection method which returns a list of features / FeatureRecord keys that are created by the mutator,
    // it is possible that they will be overwritten if already exist

    Set<String> infoInputFeatures();  // introspection method which returns a list of features etc which are necessary to calculate all mutated features
}
