/*
 * Turns a session's recent ad request times into gap features on one record. mutate needs
 * sessionStart and ts and stops the record if either is missing; it merges ts with the inter and
 * rewarded timestamps later than sessionStart, sorts them and takes the gaps between neighbours,
 * newest first. The first twenty gaps fill f_ad_request_timestamp_1 to _20, empty slots become
 * null, and the gap count, mean and standard deviation are added. BaseMutator supplies the id and
 * a batch mutate that passes stopped records through.
 */
package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;
import io.bidmachine.utils.DateUtils;
import io.bidmachine.utils.MathUtils;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdRequestTimestampsMutator
		extends BaseMutator
		implements Mutator
{
	//incoming parameters
	public static final String[] TIMESTAMP_AD_TYPES = new String[] { "inter", "rewarded" };

	// outgoing features
	public static final String[] TIMESTAMP_FEATURES = new String[] {
		"f_ad_request_timestamp_1",
		"f_ad_request_timestamp_2",
		"f_ad_request_timestamp_3",
		"f_ad_request_timestamp_4",
		"f_ad_request_timestamp_5",
		"f_ad_request_timestamp_6",
		"f_ad_request_timestamp_7",
		"f_ad_request_timestamp_8",
		"f_ad_request_timestamp_9",
		"f_ad_request_timestamp_10",
		"f_ad_request_timestamp_11",
		"f_ad_request_timestamp_12",
		"f_ad_request_timestamp_13",
		"f_ad_request_timestamp_14",
		"f_ad_request_timestamp_15",
		"f_ad_request_timestamp_16",
		"f_ad_request_timestamp_17",
		"f_ad_request_timestamp_18",
		"f_ad_request_timestamp_19",
		"f_ad_request_timestamp_20",
		"f_ad_request_timestamps_len",
		"f_ad_request_timestamps_avg",
		"f_ad_request_timestamps_stddev",
	};

	/**
	 * Constructor.
	 *
	 * @param aID = ID
	 */
	public AdRequestTimestampsMutator(String aID)
	{
		super(aID);
	}


	/**
	 * Returns calculable features.
	 *
	 * @return      The setup.
	 */
	@Override
	public Set<String> infoCalcFeatures()
	{
		// Set.of gives an unmodifiable set and throws IllegalArgumentException on a duplicate, so
		// every name in TIMESTAMP_FEATURES must stay distinct.
		return Set.of(TIMESTAMP_FEATURES);
	}

	/**
	 * Returns mandatory input features.
	 *
	 * @return      The setup.
	 */
	@Override
	public Set<String> infoInputFeatures()
	{
		// Lists only the two timestamp arrays; mutate also reads sessionStart and ts, but they are
		// not declared here.
		HashSet<String> features = new HashSet<>();

		for (String adt : TIMESTAMP_AD_TYPES)
		{
			features.add("adRequestTimestamps_" + adt);
		}

		return features;
	}

	/**
	 * Mutates record.
	 *
	 * @param aFeatureRecord      The record.
	 *
	 * @return      Mutated record.
	 *
	 * @throws      MutatorException If something went wrong.
	 */
	@Override
	public FeatureRecord mutate(FeatureRecord aFeatureRecord)
			throws MutatorException
	{
		//session start
		Long sessionStartObject = (Long) aFeatureRecord.get("sessionStart");

		// ts
		Instant tsInstant = DateUtils.getInstant(aFeatureRecord.get("ts"));

		// check if any of above nulls
		if (sessionStartObject == null)
		{
			// Stopping returns the record with no features written; a later batch call through
			// BaseMutator then skips it.
			aFeatureRecord.stop("sessionStart is null, but it can't be");
			return aFeatureRecord;
		}

		if (tsInstant == null)
		{
			aFeatureRecord.stop("ts is null, but it can't be");
			return aFeatureRecord;
		}

		//session start
		long sessionStart =  sessionStartObject;

		// timestamps
		long[] timestampsInter = (long[]) aFeatureRecord.get("adRequestTimestamps_inter");
		long[] timestampsRewarded = (long[]) aFeatureRecord.get("adRequestTimestamps_rewarded");

		if (timestampsInter == null)
		{
			timestampsInter = new long[0];
		}

		if (timestampsRewarded == null)
		{
			timestampsRewarded = new long[0];
		}

		// collect
		int cntInterGreaterThanSessionStart = 0;
		// Counting first sizes the merged array exactly before a second pass fills it with the
		// same strict filter, which leaves out a request at exactly sessionStart.
		int cntRewardedGreaterThanSessionStart = 0;

		for (long t : timestampsInter)
		{
			if (t > sessionStart)
			{
				cntInterGreaterThanSessionStart++;
			}
		}

		for (long t : timestampsRewarded)
		{
			if (t > sessionStart)
			{
				cntRewardedGreaterThanSessionStart++;
			}
		}

		// One extra slot holds the current ts, which is added without the sessionStart filter.
		long[] timestamps = new long[1 + cntInterGreaterThanSessionStart + cntRewardedGreaterThanSessionStart];

		timestamps[0] = tsInstant.toEpochMilli();
		int i = 1;

		for (long t : timestampsInter)
		{
			if (t > sessionStart)
			{
				timestamps[i++] = t;
			}
		}

		for (long t : timestampsRewarded)
		{
			if (t > sessionStart)
			{
				timestamps[i++] = t;
			}
		}

		// sort
		Arrays.sort(timestamps);

		// calculate diffs, newest first
		long[] diff = timestamps.length >= 2 ? new long[timestamps.length - 1] : new long[0];
		i = 0;

		// Walks the sorted array from the end, so timestamps 1000, 4000, 4500, 9000 give gaps
		// 4500, 500, 3000. After sorting no gap is negative, and ts may land anywhere in the
		// order.
		for (int j = timestamps.length - 1; j >= 1; j--)
		{
			diff[i++] = timestamps[j] - timestamps[j - 1];
		}

		// diffs as features
		i = 1;

		// Only the 20 newest gaps become features. Slots without a gap are set to null below, so
		// every key up to _20 is always written.
		for (long d : diff)
		{
			if (i > 20)
			{
				break;
			}
			aFeatureRecord.put("f_ad_request_timestamp_" + (i++), d);
		}

		// extra
		while (i <= 20)
		{
			// With no stored timestamps the gap array is empty, so all twenty slots are written as
			// null.
			aFeatureRecord.put("f_ad_request_timestamp_" + (i++), null);
		}

		// more feats
		aFeatureRecord.put("f_ad_request_timestamps_len", diff.length);
		aFeatureRecord.put("f_ad_request_timestamps_avg", MathUtils.mean(diff));
		aFeatureRecord.put("f_ad_request_timestamps_stddev", MathUtils.std(diff));

		return aFeatureRecord;
	}

}
