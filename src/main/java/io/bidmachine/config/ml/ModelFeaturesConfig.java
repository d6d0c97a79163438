/*
 * Holds a model's target name and two lists of variable names, cat and cont, filled from JSON by
 * ModelFeaturesConfigReader.
 */
package io.bidmachine.config.ml;

import java.util.List;

/**
 * Model-Specification.
 *
 */
public class ModelFeaturesConfig {

    private String target;

    private List<String> cat;
    private List<String> cont;


    public String getTarget() {
        return target;
    }


    public List<String> getCatVars() {
        return cat;
    }


    public List<String> getContVars() {
        return cont;
    }

}
