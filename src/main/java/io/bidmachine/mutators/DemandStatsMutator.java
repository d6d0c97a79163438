/*
 * Derives competition features from the bidder ID lists stored per ad type. The inter and rewarded
 * arrays are each normalized (a missing array or a null row becomes empty) and concatenated. Each
 * row is then reduced to two counts: how many bidders it has and how many of them are in the
 * performance set. MathUtils summarizes the row sizes and the average performance count into the
 * record. The public mutate uses the fixed PERFORMANCE_BIDDERS set, while the package-level
 * overload accepts any set.
 */
package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;
import io.bidmachine.utils.MathUtils;
import io.bidmachine.utils.Triple;

import java.util.HashSet;
import java.util.Set;

public class DemandStatsMutator extends BaseMutator implements Mutator {
    public final static String[] DEMANDSTATS_AD_TYPES = new String[] {"inter", "rewarded"};
    private final static Set<Long> PERFORMANCE_BIDDERS = Set.of(132L, 80L, 100L, 103L, 298L, 207L, 53L, 227L, 19L,
        206L, 238L, 45L, 253L, 81L, 223L, 249L, 235L, 191L, 65L, 291L, 41L, 292L);

    @Override
    public Set<String> infoCalcFeatures() {
        return Set.of("competition_level_n", "competition_level_sum", "competition_level_cnt_avg", "competition_level_cnt_median", "competition_level_cnt_std", "performance_demand");
    }

    @Override
    public Set<String> infoInputFeatures() {
        HashSet<String> features = new HashSet<>();
        for (String adt: DEMANDSTATS_AD_TYPES) {
            features.add("demandstats_" + adt);
        }
        return features;
    }

    public DemandStatsMutator(String aID) {
        super(aID);
    }

    /**
     * Null rows are replaced in place with empty arrays so the length loop below can read every
     * row; this changes the array stored in the record.
     */
    private void fixArray(long[][] aArray) {
        for (int i = 0; i < aArray.length; i++) {
            if (aArray[i] == null) {
                aArray[i] = new long[0];
            }
        }
    }

    @Override
    public FeatureRecord mutate(FeatureRecord aFeatureRecord) throws MutatorException {
        return mutate(aFeatureRecord, PERFORMANCE_BIDDERS);
    }

    FeatureRecord mutate(FeatureRecord aFeatureRecord, Set<Long> aPerfBidders) throws MutatorException {
        long[][] demandstats_inter = (long[][])aFeatureRecord.get("demandstats_inter");
        long[][] demandstats_rewarded = (long[][])aFeatureRecord.get("demandstats_rewarded");

        if (demandstats_inter == null) {
            demandstats_inter = new long[0][0];
        } else {
            fixArray(demandstats_inter);
        }
        if (demandstats_rewarded == null) {
            demandstats_rewarded = new long[0][0];
        } else {
            fixArray(demandstats_rewarded);
        }

        // Inter rows come first, then rewarded rows; both kinds count equally in the statistics.
        long[][] demandstats = new long[demandstats_inter.length + demandstats_rewarded.length][];
        System.arraycopy(demandstats_inter, 0, demandstats, 0, demandstats_inter.length);
        System.arraycopy(demandstats_rewarded, 0, demandstats, demandstats_inter.length, demandstats_rewarded.length);

        int[] sizes = new int[demandstats.length];
        int[] performance = new int[demandstats.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = demandstats[i].length;
            int p = 0;
            for (int j = 0; j < sizes[i]; j++) {
                // The long element is boxed to Long for the lookup, matching the Set<Long> type;
                // for example, row {132, 5, 80} gives size 3 and performance 2.
                if (aPerfBidders.contains(demandstats[i][j])) {
                    p++;
                }
            }
            performance[i] = p;
        }

        Triple<Double, Double, Double> t = MathUtils.sumMeanStd(sizes);
        double avgPerformance = MathUtils.mean(performance);

        aFeatureRecord.put("competition_level_n", sizes.length);
        aFeatureRecord.put("competition_level_sum", t.x);
        aFeatureRecord.put("competition_level_cnt_avg", t.y);
        // sizes is not read again after this call, so the median can work on it directly.
        aFeatureRecord.put("competition_level_cnt_median", MathUtils.medianWithArrayOverwrite(sizes));
        aFeatureRecord.put("competition_level_cnt_std", t.z);
        aFeatureRecord.put("performance_demand", avgPerformance);

        return aFeatureRecord;
    }
}
