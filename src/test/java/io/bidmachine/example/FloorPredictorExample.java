/*
 * Builds one typed InputData request. In main, it runs a FloorPredictor loaded from the archive
 * path in args[0] over that request twice: once with the predictor's stored params, and once with
 * a per-call JSON that chooses SMART_WIN with topK 1. FloorPredictorTest reuses request() to check
 * that typed and map input give the same floor.
 */
package io.bidmachine.example;

import io.bidmachine.ml.FloorPredictor;
import io.bidmachine.ml.FloorPredictorException;
import io.bidmachine.ml.InputData;

import java.time.Instant;
import java.util.HashMap;

/**
 * The README's example: loads the bundle given on the command line, builds one request and prints
 * the fields to submit and the floor for the default params and for one JSON param set.
 */
public class FloorPredictorExample {

    /**
     * A US request for an interstitial in a game app, 120 s into its session, with three past
     * prices and two past auctions.
     */
    public static InputData request() {
        // sessionStart is ts minus 120 000 ms, so the session age stays 120 s whatever ts is.
        Instant ts = Instant.parse("2024-01-15T20:00:00Z");
        // The first prices go in as a float array, with their count of 3 stored beside them.
        HashMap<String, Object> ecpmInter = new HashMap<>();
        ecpmInter.put("firstPrices", new float[]{0.5f, 1.5f, 2.0f});
        ecpmInter.put("count", 3);
        // Every setter is called, most with null, because build() throws IllegalArgumentException
        // naming each setter left uncalled; a field meant to stay empty still needs an explicit
        // null.
        return InputData.builder()
                .sourceRequestId(null).adt("inter").ifa(null).ifv(null).postbid(false).mediationMode(null)
                .seller_id(null).user_id(null).ts(ts)
                .session_depth_inter(null).session_impressions_inter(null)
                .session_depth_rewarded(null).session_impressions_rewarded(null)
                .sessionStart(ts.toEpochMilli() - 120_000).lastActivity(null)
                .adRequestTimestamps_inter(null).adRequestTimestamps_rewarded(null)
                .bid_count_inter_sess(null).bid_count_rewarded_sess(null)
                .bid_win_count_inter_sess(null).bid_win_count_rewarded_sess(null)
                .bid_loss_count_inter_sess(null).bid_loss_count_rewarded_sess(null)
                .lurl_count_inter_sess(null).lurl_count_rewarded_sess(null)
                .nurl_count_inter_sess(null).nurl_count_rewarded_sess(null)
                .nurl_cumsum_spend_inter_sess(null).nurl_cumsum_spend_rewarded_sess(null)
                .lurl_cumsum_lossPrice_inter_sess(null).lurl_cumsum_lossPrice_rewarded_sess(null)
                .bid_win_cumsum_clearPrice_inter_sess(null).bid_win_cumsum_clearPrice_rewarded_sess(null)
                .bundle("com.game.app").make(null).model(null).os(null).mediationStackId(null).sdk(null).sdkver(null)
                .sessionduration(null).devicetype(null).totaldisk(null).diskspace(null).totalmem(null).freemem(null)
                .inputlanguage(null).timezone(null).cpuname(null).cpuvendor(null).gpuname(null).gpuvendor(null)
                .lang(null).carrier(null).contype(null).hwv(null)
                .country("US").region("ny").city("new york").zip(null).originalFloor(0.2)
                .ecpm_inter(ecpmInter).ecpm_rewarded(null)
                .demandstats_inter(new long[][]{{132, 5, 7}, {80, 1}}).demandstats_rewarded(null)
                .auctionCategory(null).dc(null)
                .ust_loss_price_mean_7d(null).ust_loss_price_min_7d(null).ust_loss_price_max_7d(null)
                .ust_loss_price_kurtosis_7d(null).ust_loss_price_quantile_20_7d(null)
                .ust_loss_price_quantile_50_7d(null).ust_loss_price_quantile_80_7d(null)
                .build();
    }

    /**
     * args[0] must be the archive path; with no argument the access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws FloorPredictorException {
        FloorPredictor predictor = new FloorPredictor(args[0]);
        // These are the field names the backend has to supply with a request.
        System.out.println("fields to submit: " + predictor.getFieldsToBeSubmittedByBackend());
        System.out.println("floor, default params: " + predictor.predictBestFloor(request()));
        // Only topK is given inside postprocessingParams, so MLParamsBuilder takes every other
        // postprocessing field from the defaults.
        String json = "{\"floorSelectionStrategy\": \"SMART_WIN\", \"postprocessingParams\": {\"topK\": 1}}";
        // The JSON holds for this call only; the predictor's stored params are left as they were.
        System.out.println("floor, " + json + ": " + predictor.predictBestFloor(request(), json));
    }
}
