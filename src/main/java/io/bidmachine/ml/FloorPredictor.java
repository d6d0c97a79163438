package io.bidmachine.ml;

import ai.catboost.CatBoostError;
import ai.catboost.CatBoostModel;
import ai.catboost.CatBoostPredictions;

import io.bidmachine.config.data.SchemaConfig;
import io.bidmachine.config.exceptions.ConfigException;
import io.bidmachine.config.ml.ModelFeaturesConfig;
import io.bidmachine.config.ml.ModelFeaturesConfigReader;
import io.bidmachine.config.providers.ConfigProvider;
import io.bidmachine.config.providers.SevenZConfigProvider;
import io.bidmachine.config.providers.ZipConfigProvider;
import io.bidmachine.data.DataFrame;
import io.bidmachine.data.FeatureRecord;
import io.bidmachine.data.InMemoryDataFrameReader;
import io.bidmachine.mutators.AdRequestTimestampsMutator;
import io.bidmachine.mutators.CommonMutator;
import io.bidmachine.mutators.DemandStatsMutator;
import io.bidmachine.mutators.EcpmMutator;
import io.bidmachine.mutators.LookupMutator;
import io.bidmachine.mutators.Mutator;
import io.bidmachine.mutators.MutatorException;
import io.bidmachine.mutators.TimezoneMutator;
import io.bidmachine.mutators.TypeMutator;
import io.bidmachine.utils.CheckedHashMap;
import io.bidmachine.utils.CollectionUtils;
import io.bidmachine.utils.MathUtils;
import io.bidmachine.utils.PathUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.NotImplementedException;

/**
 * The entry point for the model in Java
 */
@SuppressWarnings("FieldCanBeLocal")
public class FloorPredictor {

    /**
     * Per adtype: floor[i] is the value of [i]-th cut in float
     */
    Map<String, float[]> cutsAdt;

    /**
     * Per adtype: floor[i] is the value of [i]-th cut in double
     */
    Map<String, double[]> cutsDoubleAdt;


    /**
     * mutators for preparing glue fields
     */
    private List<Mutator> mutators;

    /**
     * For some predictions we need to know the index of floor in the list
     * of float features.
     */
    private Map<String, Integer> indexOfFloorByModelAdt;

    /**
     * Catboost models for doing predictions
     */
    private Map<String, CatBoostModel> catBoostModelsAdt;

    /**
     * Which fields each model expects in the input
     */
    private Map<String, ModelFeaturesConfig> modelAdtFeaturesConfigs;

    /**
     * All features that are needed for at least 1 model (order doesn't matter)
     */
    private HashSet<String> featuresAll;

    /**
     * Default params for predictBestFloor overloads without explicit params; setMLParams replaces
     * them.
     */
    private MLParams mlParams;



    /**
     * Create Predictor with default params
     * @param aBundlePath either .7z or .zip archive path
     */
    public FloorPredictor(String aBundlePath) throws FloorPredictorException {
        // The default params become the stored mlParams, used by every predictBestFloor overload
        // that takes no params.
        this(aBundlePath, MLParamsBuilder.getDefault());
    }


    /**
     * Create Predictor with default params
     * @param aProvider config resource
     */
    public FloorPredictor(ConfigProvider aProvider) throws FloorPredictorException {
        this(aProvider, MLParamsBuilder.getDefault());
    }

    /**
     * Create Predictor with params provided as json string
     * @param aBundlePath either .7z or .zip archive path
     * @param aMLParamsJson the json string representing the params
     */
    public FloorPredictor(String aBundlePath, String aMLParamsJson) throws FloorPredictorException {
        this(aBundlePath, MLParamsBuilder.get(aMLParamsJson));
    }

    /**
     * Create Predictor with params provided as json string
     * @param aProvider config resource
     * @param aMLParamsJson the json string representing the params
     */
    public FloorPredictor(ConfigProvider aProvider, String aMLParamsJson) throws FloorPredictorException {
        this(aProvider, MLParamsBuilder.get(aMLParamsJson));
    }


    /**
     * Create Predictor with params provided as MLParams object
     * @param aBundlePath either .7z or .zip archive path
     * @param aMLParams the params as {@link MLParams}
     */
    public FloorPredictor(String aBundlePath, MLParams aMLParams) throws FloorPredictorException {
        // The extension check is case-sensitive, so ".ZIP" or ".7Z" is rejected with
        // IllegalArgumentException rather than FloorPredictorException.
        if (aBundlePath.endsWith(".7z")) {
            this.init(new SevenZConfigProvider(aBundlePath), aMLParams);
        } else if (aBundlePath.endsWith(".zip")) {
            this.init(new ZipConfigProvider(aBundlePath), aMLParams);
        } else {
            throw new IllegalArgumentException("BundlePath must be either 7z or zip archive");
        }
    }

    /**
     * Create Predictor with params provided as MLParams object
     * @param aProvider config resource
     * @param aMLParams the params as {@link MLParams}
     */
    public FloorPredictor(ConfigProvider aProvider, MLParams aMLParams) throws FloorPredictorException {
        this.init(aProvider, aMLParams);
    }

    /**
     * Extract the adtype from the file name: it follows the first "__"
     * @param aFileName the file name (can contain folder)
     * @return adtype of the file
     */
    private static String getAdtFromFilename(String aFileName) {
        // Removing the extension
        String nameNoExt = aFileName;
        // Only a dot after the first character counts as an extension, so a name such as ".csv"
        // keeps its dot.
        int lastDotIndex = aFileName.lastIndexOf('.');
        if (lastDotIndex > 0) {
            nameNoExt = aFileName.substring(0, lastDotIndex);
        }

        // The search runs on the whole path, so "other/cuts__banner.csv" gives "banner", and a
        // "__" in a folder name would be found first.
        int i = nameNoExt.indexOf("__");
        if (i < 0 || i >= nameNoExt.length() - 1) {
            throw new IllegalArgumentException("File name doesn't contain adtype: " + aFileName);
        }
        return nameNoExt.substring(i + 2);
    }

    /**
     * Here we load all required information from the provider and store it inside this
     * class.
     *
     * @param aProvider Data configuration: presently 7z, zip etc
     * @param aMLParams Parameters of this FloorPredictor
     */
    private void init(ConfigProvider aProvider, MLParams aMLParams) throws FloorPredictorException {
        mlParams = aMLParams;

        // Loading other/cuts[_adtype].csv
        // Also create double variants
        List<String> cutsFiles = aProvider.listFiles("other", "cuts*.csv");
        cutsAdt = new HashMap<>();
        cutsDoubleAdt = new HashMap<>();
        // Each file yields one adtype. A second file with the same adtype replaces the first in
        // both maps.
        for (String cutsFile : cutsFiles) {
            String adt = getAdtFromFilename(cutsFile);
            DataFrame cutsTable;
            try {
                cutsTable = InMemoryDataFrameReader.readCsv(aProvider, cutsFile);
            } catch (IOException ex) {
                throw new FloorPredictorException(String.format("bad %s: no resource other/cuts.csv inside", aProvider),
                        FloorPredictorProblemType.BAD_BUNDLE_SOMETHING_MISSING, ex);
            } catch (ConfigException ex) {
                throw new FloorPredictorException(String.format("bad %s: corrupted other/cuts.csv", aProvider),
                        FloorPredictorProblemType.BAD_BUNDLE_BAD_RESORCE, ex);
            }
            Object[] cutsValues = cutsTable.getFieldValues("flr");
            float[] cuts = new float[cutsValues.length];
            double[] cutsDouble = new double[cutsValues.length];
            for (int i = 0; i < cutsValues.length; i++) {
                // The float cast on an Object unboxes a Float, so any other boxed type throws
                // ClassCastException here. The double copy accepts any Number.
                cuts[i] = (float) cutsValues[i];
                cutsDouble[i] = ((Number) cutsValues[i]).doubleValue();
            }
            // cutsAdt and cutsDoubleAdt always hold the same adtypes with arrays of equal length
            // and order.
            cutsAdt.put(adt, cuts);
            cutsDoubleAdt.put(adt, cutsDouble);
        }

        // Loading models
        // Determining input features for each model from info_<TASK>__<ADTYPE>.json
        // Also we need to create map from model-adt to floor index.
        HashSet<String> featuresCat = new HashSet<>();
        HashSet<String> featuresCont = new HashSet<>();
        catBoostModelsAdt = new CheckedHashMap<>();
        modelAdtFeaturesConfigs = new CheckedHashMap<>();
        // find() with a greedy group takes everything between "model_" and ".cbm". For example,
        // "models/model_is_spend_nurl__banner.cbm" gives "is_spend_nurl__banner", which
        // predictArrayByModel rebuilds as model name + "__" + adt.
        Pattern pattern = Pattern.compile("model_(.*)\\.cbm");
        indexOfFloorByModelAdt = new CheckedHashMap<>();
        for (String path : aProvider.listFiles("models", "*.cbm")) {
            CatBoostModel model;
            try {
                model = CatBoostModel.loadModel(aProvider.getInputStream(path));
            } catch (CatBoostError ex) {
                throw new FloorPredictorException(String.format("Catboost cannot load model from %s", path),
                        FloorPredictorProblemType.CATBOOST_FAILED_TO_LOAD, ex);
            } catch (IOException ex) {
                throw new FloorPredictorException(String.format("bad %s: no resource %s inside", aProvider, path),
                        FloorPredictorProblemType.BAD_BUNDLE_SOMETHING_MISSING, ex);
            }

            // The name is matched only after the model has loaded, so a bad file name is reported
            // after any load error.
            Matcher m = pattern.matcher(path);
            if (!m.find()) {
                throw new IllegalArgumentException(String.format("model path %s is of bad format", path));
            }
            String modelAdtName = m.group(1);
            catBoostModelsAdt.put(modelAdtName, model);
            // The info file must sit in "models" next to the model, named after the same key. For
            // example, "info_is_spend_nurl__banner.json".
            String infoPath = "info_" + modelAdtName + ".json";
            ModelFeaturesConfig featuresConfig;
            try {
                featuresConfig = ModelFeaturesConfigReader.read(aProvider,  PathUtils.joinPathGeneric("models",  infoPath));
            } catch (ConfigException ex) {
                throw new FloorPredictorException(String.format("Info file %s is bad", infoPath),
                        FloorPredictorProblemType.BAD_BUNDLE_BAD_RESORCE, ex);
            }

            List<String> contVars = featuresConfig.getContVars();
            // Every model must take flr as a continuous feature, except one whose target contains
            // "lossPrice_lurl". Those are scored once by predictSingleValueByModel and never get a
            // floor swapped in. Both sides are always evaluated because the operator is the
            // non-short-circuit &.
            if ((!contVars.contains("flr")) & (!featuresConfig.getTarget().contains("lossPrice_lurl"))) {
                throw new IllegalArgumentException(String.format("info_%s.json should contain flr feature", modelAdtName));
            }
            // The first position of flr in contVars is stored. It is valid for the rows built in
            // predictArrayByModel because those use the same contVars order. Models without flr
            // get no entry.
            for (int i = 0; i < contVars.size(); i++) {
                if ("flr".equals(contVars.get(i))) {
                    indexOfFloorByModelAdt.put(modelAdtName, i);
                    break;
                }
            }
            featuresCat.addAll(featuresConfig.getCatVars());
            featuresCont.addAll(featuresConfig.getContVars());
            modelAdtFeaturesConfigs.put(modelAdtName, featuresConfig);
        }

        // Now we compute which features are needed for at least 1 model
        featuresAll = CollectionUtils.union(featuresCat, featuresCont);
        // A name that is both categorical and continuous is counted once in the union. The size
        // then falls below the sum, and init stops.
        if (featuresAll.size() != featuresCat.size() + featuresCont.size()) {
            Set<String> inter = CollectionUtils.intersect(featuresCat, featuresCont);
            String interStr = CollectionUtils.toStr(inter);
            throw new IllegalArgumentException(String.format("Categorical and numerical fields intersect: %s", interStr));
        }

        // Some features are computed dynamically. So we need to read lookup tables and
        // load them in memory.
        Map<String, DataFrame> lookupFrames = new HashMap<>();
        // Lookups are keyed by file path. Their mutators are later added in HashMap iteration
        // order, not file order.
        for (String path : aProvider.listFiles("lookups", "*.csv")) {
            try {
                lookupFrames.put(path, InMemoryDataFrameReader.readCsv(aProvider, path));
            } catch (ConfigException ex) {
                throw new FloorPredictorException(String.format("Lookup file %s is bad", path),
                        FloorPredictorProblemType.BAD_BUNDLE_BAD_RESORCE, ex);
            } catch (IOException ex) {
                throw new FloorPredictorException(String.format("bad %s: lookup file %s is missing", aProvider, path),
                        FloorPredictorProblemType.BAD_BUNDLE_SOMETHING_MISSING, ex);
            }
        }

        // Intermediate fields that were computed by mutators, but may be required by models
        // later. We need to know what to lookup at first.
        Set<String> featuresIntermediate = Set.of("tz_mostfrequent", "tz_name");
        // Model features plus the intermediate timezone fields. Only lookup value fields in this
        // set are fetched.
        HashSet<String> featuresToLookup = CollectionUtils.union(featuresAll, featuresIntermediate);

        // Building mutators list
        // Mutators should always be in the right order, they are chained
        mutators = new ArrayList<>();
        // Order matters: each mutator receives the record produced by the previous one. Lookups
        // run after demand_stats and before client_time, and fix_types runs last, after every
        // field exists.
        mutators.add(new CommonMutator("common"));
        mutators.add(new EcpmMutator("ecpm"));
        mutators.add(new AdRequestTimestampsMutator("adRequestTimestamps"));
        mutators.add(new DemandStatsMutator("demand_stats"));
        for (Map.Entry<String, DataFrame> entry : lookupFrames.entrySet()) {
            String lookupTableName = entry.getKey();
            DataFrame df = entry.getValue();

            SchemaConfig lookupSchema = df.getSchema();
            String[] allLookupKeyFields = lookupSchema.getKey();
            String[] allLookupValueFields = lookupSchema.getValueFields();

            // We only need to add a lookup for field that are needed
            Set<String> smallNumberOfFieldsToLookup =
                    CollectionUtils.intersect(featuresToLookup, Arrays.asList(allLookupValueFields));
            // A lookup table that supplies none of the needed fields gets no mutator at all.
            if (!smallNumberOfFieldsToLookup.isEmpty()) {
                LookupMutator mutator = new LookupMutator(lookupTableName, df,
                        Arrays.asList(allLookupKeyFields), new ArrayList<>(smallNumberOfFieldsToLookup),
                        null, true);
                mutators.add(mutator);
            }
        }
        mutators.add(new TimezoneMutator("client_time"));
        // flr is removed because it is absent while the mutators run. It is put into the record
        // only after them, in predictBestFloor.
        HashSet<String> featuresContWithoutFloor = new HashSet<>(featuresCont);
        featuresContWithoutFloor.remove("flr");
        mutators.add(new TypeMutator("fix_types", featuresCat, featuresContWithoutFloor));
    }

    /**
     * Get the fields that are really required for all models. It can be used for the semi-automatic
     * process of generating the list of required fields, as it takes fields from models [info_<TASK>_<ADTYPE>.json]
     * and then removes all fields that might be computed by mutators. You might need to adjust the list,
     * but it gives a convenient starting point and prevents potential mistakes.
     * @return the list of fields, include only required for all models
     */
    public List<String> getFieldsToBeSubmittedByBackend() {
        // First, we just compute all fields required by models
        HashSet<String> features = new HashSet<>(featuresAll);
        // Second we add all fields required by mutators. These fields might be unnecessary for the backend
        // if they are computed by some mutator, but having them in the result will at least provide a complete
        // list of input features.
        for (Mutator m : mutators) {
            features.addAll(m.infoInputFeatures());
        }
        // Finally, we remove from the list the fields that are computed by mutators.
        // So the result is computed by formula
        // <fields needed for models> + <fields needed by mutators> - <created by mutators>
        for (Mutator m : mutators) {
            features.removeAll(m.infoCalcFeatures());
        }

        // Here we just make a clear deterministic order
        ArrayList<String> result = new ArrayList<>(features);
        Collections.sort(result);
        return result;
    }


    //
    // predictBestFloor
    //
    public double predictBestFloor(Map<String, Object> aInput) throws FloorPredictorException {
        return this.predictBestFloor(aInput, mlParams);
    }

    public double predictBestFloor(Map<String, Object> aInput, String aJsonMLParams) throws FloorPredictorException {
        return predictBestFloor(aInput, MLParamsBuilder.get(aJsonMLParams));
    }

    public double predictBestFloor(InputData aInput) throws FloorPredictorException {
        return predictBestFloor(aInput.getMap(), mlParams);
    }

    public double predictBestFloor(InputData aInput, String aJsonMLParams) throws FloorPredictorException {
        return predictBestFloor(aInput.getMap(), MLParamsBuilder.get(aJsonMLParams));
    }

    public double predictBestFloor(Map<String, Object> aInput, MLParams aMLParams) throws FloorPredictorException {
        // Sanity check. input should not have field [floor] as it will be predicted
        if (aInput.containsKey("flr")) {
            throw new IllegalArgumentException("flr must not be in the keys when calling predictBestFloor()");
        }

        FeatureRecord fr = new FeatureRecord(aInput);

        // Note that [originalFloor] and [adt] are expected to be in the inputs
        Double originalFloorObject = (Double) fr.getOrDefault("originalFloor", Double.NaN);
        double originalFloor = (originalFloorObject != null) ? originalFloorObject : Double.NaN;
        // adt selects both the cuts and the "<model>__<adt>" model keys.
        String adt = (String) fr.get("adt");

        // Computing the glue fields using mutators (in the order prepared during init)
        for (Mutator m : mutators) {
            try {
                // A mutator may return a different record, so the result replaces fr before the
                // next mutator runs.
                fr = m.mutate(fr);
            } catch (MutatorException ex) {
                throw new FloorPredictorException(String.format("Mutator %s failed", m.getId()),
                        FloorPredictorProblemType.MUTATOR_FAILURE, ex);
            }
        }

        // Stopping is checked only once, after every mutator has run.
        if (fr.isStopped()) {
            throw new FloorPredictorException(String.format("One of mutators stopped: %s", fr.getStopInfo()),
                    FloorPredictorProblemType.MUTATOR_STOPPED);
        }


        // Just for safety reasons we set flr to zero, as it will be replaced by cuts anyway
        fr.put("flr", 0.0f);

        // FloorSelectionStrategy and PostprocessingParams can be taken from mlParams objects
        FloorSelectionStrategy strategy = aMLParams.floorSelectionStrategy();
        PostprocessingParams pp = aMLParams.postprocessingParams();

        // cuts is the array of float floors that were taken from other/cuts[_adtype].csv
        float[] cuts = cutsAdt.get(adt);

        // cutsDouble is the same but in the double format
        double[] cutsDouble = cutsDoubleAdt.get(adt);

        double result;
        switch (strategy) {
            case ECPM_PLAIN: {
                double predictedEcpm = predictSingleValueByModel(fr, "lossPrice_lurl", adt);
                result = Postprocessing.calcEcpm(pp, predictedEcpm);
                break;
            }
            case ECPM_PLAIN_AGGREGATED: {
                double predictedEcpm = predictSingleValueByModel(fr, "lossPrice_lurl_aggregated", adt);
                result = Postprocessing.calcEcpm(pp, predictedEcpm);
                break;
            }
            case ORIGINAL_FLOOR: {
                // A missing, null or zero original floor is replaced by 0.01.
                result = (Double.isNaN(originalFloor) || (originalFloor == 0.0)) ? 0.01 : originalFloor;
                break;
            }
            case REACH_WIN_PROB: {
                double[] probIsSpendNurl = predictArrayByModel(fr, "is_spend_nurl", adt);
                result = Postprocessing.calcReachWinProb(pp, cuts, probIsSpendNurl);
                break;
            }
            case SMART_REACH_WIN_PROB:  {
                double[] probIsSpendNurl = predictArrayByModel(fr, "is_spend_nurl", adt);
                result = Postprocessing.calcSmartReachWinProb(pp, cuts, probIsSpendNurl);
                break;
            }
            case SMART_WIN: {
                double[] probHasGoodBids = predictArrayByModel(fr, "has_good_bids", adt);
                double[] probIsSpendNurl = predictArrayByModel(fr, "is_spend_nurl", adt);
                double[] predictedSpend = predictSpendOrTakeFloor(fr, pp, cutsDouble, adt);
                result = Postprocessing.calcSmartWin(pp, cuts, probHasGoodBids, probIsSpendNurl, predictedSpend);
                break;
            }
            case SMART_SPEND: {
                double[] probHasGoodBids = predictArrayByModel(fr, "has_good_bids", adt);
                double[] probIsSpendNurl = predictArrayByModel(fr, "is_spend_nurl", adt);
                double[] predictedSpend = predictSpendOrTakeFloor(fr, pp, cutsDouble, adt);
                result = Postprocessing.calcSmartSpend(pp, cuts, probHasGoodBids, probIsSpendNurl, predictedSpend);
                break;
            }
            case RANDOM_FLOOR : {
                double minValue = pp.getRandomMin();
                double maxValue = pp.getRandomMax();
                // Math.random() is in [0, 1), so the result lies in [min, max). For example, min
                // 0.5 and max 2.0 give a floor from 0.5 up to, but not including, 2.0.
                result = minValue + (maxValue - minValue) * Math.random();
                break;
            }
            case PLAIN_WIN: {
                double[] probHasGoodBids = predictArrayByModel(fr, "has_good_bids", adt);
                double[] probIsSpendNurl = predictArrayByModel(fr, "is_spend_nurl", adt);
                result = Postprocessing.calcPlainWin(cuts, probHasGoodBids, probIsSpendNurl);
                break;
            }
            case PLAIN_SPEND: {
                double[] probHasGoodBids = predictArrayByModel(fr, "has_good_bids", adt);
                double[] probIsSpendNurl = predictArrayByModel(fr, "is_spend_nurl", adt);
                double[] predictedSpend = predictSpendOrTakeFloor(fr, pp, cutsDouble, adt);
                result = Postprocessing.calcPlainSpend(cuts, probHasGoodBids, probIsSpendNurl, predictedSpend);
                break;
            }
            case MIDDLE_SMART_WIN_SMART_SPEND: {
                double[] probHasGoodBids = predictArrayByModel(fr, "has_good_bids", adt);
                double[] probIsSpendNurl = predictArrayByModel(fr, "is_spend_nurl", adt);
                double[] predictedSpend = predictSpendOrTakeFloor(fr, pp, cutsDouble, adt);
                result = Postprocessing.calcMiddleSmartSpendSmartWin(pp, cuts, probHasGoodBids, probIsSpendNurl, predictedSpend);
                break;
            }
            default:
                throw new NotImplementedException(String.format("%s is not implemented yet", strategy));
        }

        // Every strategy, including ORIGINAL_FLOOR and RANDOM_FLOOR, passes through the
        // original-floor fix and then the rounding.
        return MathUtils.round(Postprocessing.applyOriginalFloorFix(result, pp, originalFloor),
                pp.getRoundToDecimals());
    }

    /**
     * Returns one spend value per cut, aligned by index with the cuts.
     */
    private double[] predictSpendOrTakeFloor(FeatureRecord fr, PostprocessingParams pp, double[] cutsDouble, String adt) throws FloorPredictorException {
        // In floor-instead-of-spend mode each cut stands in for the spend, scaled by the
        // multiplier. For example, cuts [0.1, 0.5, 1.0] with multiplier 2 give [0.2, 1.0, 2.0].
        if (pp.isFloorInsteadOfSpend()) {
            double mult = pp.getFloorInsteadOfSpendMultiplier();
            if (mult == 1.0) {
                // With multiplier 1.0 the stored cuts array itself is returned, not a copy, so
                // callers must not modify it.
                return cutsDouble;
            }
            double[] result = Arrays.copyOf(cutsDouble, cutsDouble.length);
            for (int i = 0; i < result.length; i++) {
                result[i] *= mult;
            }
            return result;
        } else {
            return predictArrayByModel(fr, "spend_nurl", adt);
        }
    }


    /**
     * Scores the model once per cut, with flr set to that cut. The result has one value per cut,
     * in cut order, after the sigmoid or exp has been applied.
     */
    private double[] predictArrayByModel(FeatureRecord aRecord, String aModelName, String adt) throws FloorPredictorException {
        String modelAdt = aModelName + "__" + adt;

        CatBoostModel model = catBoostModelsAdt.get(modelAdt);
        ModelFeaturesConfig modelConf = modelAdtFeaturesConfigs.get(modelAdt);

        float[] contValues;
        try {
            contValues = aRecord.getFloatValues(modelConf.getContVars());
        } catch (IllegalArgumentException ex) {
            throw new FloorPredictorException(String.format("Model %s requires feature, but it is missing in the input", modelAdt), FloorPredictorProblemType.FEATURE_MISSING, ex);
        } catch (ClassCastException ex) {
            throw new FloorPredictorException(String.format("Model %s, input has a feature which can't be converted to float32", modelAdt), FloorPredictorProblemType.FEATURE_NUMERICAL_NOT_FLOAT32, ex);
        }
        String[] catValues;
        try {
            catValues = aRecord.getStringValues(modelConf.getCatVars());
        } catch (IllegalArgumentException ex) {
            throw new FloorPredictorException(String.format("Model %s requires feature, but it is missing in the input", modelAdt), FloorPredictorProblemType.FEATURE_MISSING, ex);
        }

        float[] cuts = cutsAdt.getOrDefault(adt, null);
        if (cuts == null) {
            throw new FloorPredictorException("Cuts missing for adtype " + adt, FloorPredictorProblemType.CUTS_MISSING_FOR_ADTYPE);
        }

        int n_rows = cuts.length;
        float[][] contMatrix = new float[n_rows][];
        // Models used here need per-cut rows, so they are expected to carry flr. init records an
        // index for every model that lists flr.
        int indexOfFloor = indexOfFloorByModelAdt.get(modelAdt);
        for (int i = 0; i < n_rows; i++) {
            // Each row needs its own copy. Sharing one array would leave every row holding the
            // last cut.
            float[] row = Arrays.copyOf(contValues, contValues.length);
            row[indexOfFloor] = cuts[i];
            contMatrix[i] = row;
        }

        String[][] catMatrix = new String[n_rows][];
        // All rows share one categorical array, since only the floor differs between rows.
        Arrays.fill(catMatrix, catValues);
        try {
            CatBoostPredictions pred = model.predict(contMatrix, catMatrix);

            // Regression models predict logarithms and classification models predict logits,
            // so we apply exponent or sigmoid respectively
            double[] result = pred.copyRowMajorPredictions();
            // The two name lists are disjoint, so the order of these checks does not change the
            // result.
            if (isClassificationWithLogits(aModelName)) {

                MathUtils.applySigmoid(result);
            } else if (isRegressionWithLog(aModelName)) {
                MathUtils.applyExp(result);
            } else {
                throw new IllegalArgumentException(String.format("Model %s is of unknown type (regression/classification), we need to handle this manually", modelAdt));
            }
            return result;
        } catch (CatBoostError ex) {
            throw new FloorPredictorException(String.format("Failed to do CatBoost prediction for model %s", modelAdt), FloorPredictorProblemType.CATBOOST_FAILED_TO_PREDICT, ex);
        }
    }

    private double predictSingleValueByModel(FeatureRecord aRecord, String aModelName, String adt) throws FloorPredictorException {
        String modelAdt = aModelName + "__" + adt;

        CatBoostModel model = catBoostModelsAdt.getOrDefault(modelAdt, null);
        ModelFeaturesConfig modelConf = modelAdtFeaturesConfigs.getOrDefault(modelAdt, null);
        // A missing model is reported as MODEL_MISSING_FOR_ADTYPE here, unlike
        // predictArrayByModel, which performs no such check.
        if (model == null || modelConf == null) {
            throw new FloorPredictorException("Model missing: " + modelAdt,
                    FloorPredictorProblemType.MODEL_MISSING_FOR_ADTYPE);
        }
        float[] contValues;
        try {
            contValues = aRecord.getFloatValues(modelConf.getContVars());
        } catch (IllegalArgumentException ex) {
            throw new FloorPredictorException(String.format("Model %s requires feature, but it is missing in the input", modelAdt), FloorPredictorProblemType.FEATURE_MISSING, ex);
        } catch (ClassCastException ex) {
            throw new FloorPredictorException(String.format("Model %s, input has a feature which can't be converted to float32", modelAdt), FloorPredictorProblemType.FEATURE_NUMERICAL_NOT_FLOAT32, ex);
        }
        String[] catValues;
        try {
            catValues = aRecord.getStringValues(modelConf.getCatVars());
        } catch (IllegalArgumentException ex) {
            throw new FloorPredictorException(String.format("Model %s requires feature, but it is missing in the input", modelAdt), FloorPredictorProblemType.FEATURE_MISSING, ex);
        }
        try {
            return predictSingleValueInternal(model, aModelName, contValues, catValues);
        } catch (CatBoostError ex) {
            throw new FloorPredictorException(String.format("Failed to do CatBoost prediction for model %s", modelAdt), FloorPredictorProblemType.CATBOOST_FAILED_TO_PREDICT, ex);
        }
    }

    /**
     * Names listed here get exp applied to the raw output. A new model name must be added to
     * exactly one of the two lists, or prediction throws IllegalArgumentException.
     */
    public static boolean isRegressionWithLog(String aModelName) {
        return "spend_nurl".equals(aModelName) || "lossPrice_lurl".equals(aModelName) || "lossPrice_lurl_aggregated".equals(aModelName);
    }

    /**
     * Names listed here get a sigmoid applied to the raw output.
     */
    public static boolean isClassificationWithLogits(String aModelName) {
        return "is_spend_nurl".equals(aModelName) || "has_good_bids".equals(aModelName);
    }

    /**
     * Only the first row and first dimension of the prediction are used. For example, a regression
     * output of 0.693 gives about 2.0, and a logit of 0 gives 0.5.
     */
    public static double predictSingleValueInternal(CatBoostModel model, String aModelName, float[] contValues, String[] catValues) throws CatBoostError {
        CatBoostPredictions pred = model.predict(contValues, catValues);

        // Regression models predict logarithms and classification models predict logits,
        // so we apply exponent or sigmoid respectively
        double result = pred.get(0, 0);
        if (isRegressionWithLog(aModelName)) {
            return Math.exp(result);
        } else if (isClassificationWithLogits(aModelName)) {
            return 1.0 / (1 + Math.exp(-result));
        } else {
            throw new IllegalArgumentException(String.format("Model %s is of unknown type (regression/classification), we need to handle this manually", aModelName));
        }
    }

    /**
     * Replaces the params used by later predictBestFloor calls that pass none.
     */
    public void setMLParams(MLParams aMLParams) {
        mlParams = aMLParams;
    }

    public void setMLParams(String aJsonMLParams) {
        mlParams = MLParamsBuilder.get(aJsonMLParams);
    }
}
