package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;

import java.util.Collection;

public abstract class BaseMutator
		implements Mutator
{
	// fields
	private final String id;

	/**
	 * Constructor.
	 *
	 * @param aID = ID
	 */
	public BaseMutator(String aID)
	{
		id = aID;
	}

	/**
	 * Returns mutator ID.
	 *
	 * @return      The ID.
	 */
	@Override
	public String getId()
	{
		return id;
	}

	/**
	 * Mutates multiple records.
	 *
	 * @param aRecords      The records.
	 *
	 * @return      Mutated array.
	 *
	 * @throws      MutatorException If something went wrong.
	 */
	@Override
	public FeatureRecord[] mutate(Collection<FeatureRecord> aRecords)
			throws MutatorException
	{
		// Output keeps input size and order. Stopped records are copied through without calling
		// mutate.
		FeatureRecord[] result = new FeatureRecord[aRecords.size()];
		int i = 0;

		for (FeatureRecord record : aRecords)
		{
			if (record.isStopped())
			{
				result[i++] = record;
			}
			else
			{
				result[i++] = mutate(record);
			}
		}

		return result;
	}
}
