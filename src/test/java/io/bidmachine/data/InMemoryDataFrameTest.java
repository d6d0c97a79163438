/*
 * Reads CSV tables from the test bundle into data frames and checks typed cell values, keyed
 * lookups, and the DataFrameProblem that each bad lookup or a duplicate key reports.
 */
package io.bidmachine.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.bidmachine.config.data.DataTypeEnum;
import io.bidmachine.config.data.FieldConfig;
import io.bidmachine.config.data.SchemaConfig;
import io.bidmachine.config.providers.ZipConfigProvider;

import java.util.List;

import org.junit.jupiter.api.Test;

class InMemoryDataFrameTest {
    private static final ZipConfigProvider BUNDLE = new ZipConfigProvider("src/test/resources/bundle_20240115_103000.zip");

    /**
     * Expects the checked lookup to throw and returns only its problem, so each assertion compares
     * just the failure kind.
     */
    private static DataFrameProblem problem(DataFrame aFrame, Object... aKey) {
        return assertThrows(DataFrameException.class, () -> aFrame.getRowByKeyChecked(aKey)).getProblem();
    }

    @Test
    void readsTypedCellsAndChecksKeyedLookups() throws Exception {
        // FLOAT cells are hex: cdcccc3d is 0.1f
        assertArrayEquals(new Object[]{0.1f, 0.5f, 1.0f, 2.0f, 4.0f},
                InMemoryDataFrameReader.readCsv(BUNDLE, "other/cuts__inter.csv").getFieldValues("flr"));
        DataFrame apps = InMemoryDataFrameReader.readCsv(BUNDLE, "lookups/apps.csv");
        // The expected 1 boxes to Integer, so the cell must hold an Integer, not a Long.
        assertEquals(1, apps.getRowByKeyAsMapChecked(new Object[]{"com.game.app"}).get("app_is_game"));
        // Two values against the one-part key fail on length; an Integer where the String key
        // belongs fails on type.
        assertEquals(DataFrameProblem.SEARCH_WRONG_LENGTH, problem(apps, "com.game.app", 1));
        assertEquals(DataFrameProblem.SEARCH_TYPE_MISMATCH, problem(apps, 1));
        assertEquals(DataFrameProblem.SEARCH_NOT_FOUND, problem(apps, "com.other.app"));
        // The unchecked lookup returns null where the checked one throws SEARCH_NOT_FOUND.
        assertNull(apps.getRowByKeyAsMap(new Object[]{"com.other.app"}));
    }

    @Test
    void duplicateKeyAbortsConstruction() {
        // Two rows sharing the key value a make the constructor throw, before any lookup can run.
        SchemaConfig schema = new SchemaConfig(new String[]{"k"}, List.of(new FieldConfig("k", DataTypeEnum.STRING, true)));
        assertEquals(DataFrameProblem.BUILD_INDEX_DUPLICATE, assertThrows(DataFrameException.class,
                () -> new InMemoryDataFrame(schema, List.of(new Object[]{"a"}, new Object[]{"a"}))).getProblem());
    }
}
