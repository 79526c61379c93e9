/*
 * Tests ResourceSearch the way the server drives it. Each search call reads a fixed tab-separated
 * resource list into a CachedRowSet with ProcedureHost.readResources and passes it after five
 * scalar inputs. It then drains the output cursor into a list of rows. The same procedure instance
 * is re-initialized and invoked on every call, and log gathers the messages it sends to the
 * environment.
 */
package com.ralsavan.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.compositesw.extension.CustomCursor;
import com.compositesw.extension.CustomProcedureException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.rowset.CachedRowSet;

import org.junit.Test;

import server.ProcedureHost;

public class ResourceSearchTest {

	/**
	 * In the last line the name, type and path are empty, and payroll's annotation is empty;
	 * readResources stores empty fields as NULL, and the tests expect them to come back as "".
	 */
	private static final String RESOURCES =
			"customers\tTABLE\t/shared/sales\tEvery customer with address\n"
			+ "orders\tTABLE\t/shared/sales\tOrders placed by each customer and region\n"
			+ "getCustomer\tPROCEDURE\t/shared/procedures\tLooks up one by id\n"
			+ "accounts\tTABLE\t/shared/crm\tBalances\n"
			+ "payroll\tVIEW\t/shared/hr\t\n"
			+ "\t\t\tGeneral ledger\n";

	private final List<String> log = new ArrayList<String>();
	private final ResourceSearch procedure = new ResourceSearch();
	/**
	 * Kept in a field so that closeClosesTheInputCursor can check the rowset after the procedure
	 * is closed.
	 */
	private CachedRowSet input;

	// Drives the procedure as the server does; the input cursor is appended to the scalar inputs.
	private List<Object[]> search(Object... scalars) throws Exception {
		input = ProcedureHost.readResources(new BufferedReader(new StringReader(RESOURCES)));
		Object[] inputs = new Object[6];
		// Copies exactly five scalars, so every caller must pass five values; fewer would throw
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(scalars, 0, inputs, 0, 5);
		inputs[5] = input;
		// The logger keeps only the message text and drops the level, so assertions match whole
		// messages such as "2 total matching documents".
		procedure.initialize((level, message) -> log.add(message));
		procedure.invoke(inputs);
		CustomCursor cursor = (CustomCursor) procedure.getOutputValues()[0];
		List<Object[]> rows = new ArrayList<Object[]>();
		Object[] row;
		while ((row = cursor.next()) != null){
			rows.add(row);
		}
		return rows;
	}

	private static List<Object> names(List<Object[]> rows) {
		List<Object> names = new ArrayList<Object>();
		for (Object[] row : rows){
			names.add(row[0]);
		}
		return names;
	}

	@Test
	public void searchReturnsTheMatchingResourcesHighestScoreFirst() throws Exception {
		List<Object[]> rows = search("customer", true, true, true, 10);

		assertEquals(2, rows.size());
		assertArrayEquals(new Object[]{"customers", "TABLE", "/shared/sales", "Every customer with address"},
				Arrays.copyOf(rows.get(0), 4));
		assertArrayEquals(new Object[]{"orders", "TABLE", "/shared/sales", "Orders placed by each customer and region"},
				Arrays.copyOf(rows.get(1), 4));
		// Column 4 holds a Float score; the rows must come in descending score order, and every
		// score must be positive.
		float first = (Float) rows.get(0)[4];
		float second = (Float) rows.get(1)[4];
		assertTrue(first >= second && second > 0);
		assertTrue(log.contains("2 total matching documents"));
	}

	@Test
	public void flagsChooseTheSearchedFieldsAndMaxResultsLimitsTheRows() throws Exception {
		// getCustomer matches by name, accounts by parent path, customers by annotation.
		String query = "getCustomer crm address";
		// With the three flags and the limit all null, the test expects the same three matches as
		// with every flag true.
		assertEquals(3, search(query, null, null, null, null).size());

		List<Object[]> rows = search(query, false, true, true, 10);
		assertEquals(2, rows.size());
		assertTrue(names(rows).contains("accounts") && names(rows).contains("customers"));

		assertEquals(0, search(query, false, false, false, 10).size());

		// Cleared so the count check sees only the next call; a limit of 1 returns one row, but
		// the log still reports all 3 matches.
		log.clear();
		assertEquals(1, search(query, true, true, true, 1).size());
		assertTrue(log.contains("3 total matching documents"));
	}

	@Test
	public void missingOrBadInputIsAnErrorAndNullFieldsAreEmpty() throws Exception {
		assertThrows(CustomProcedureException.class, () -> search(null, true, true, true, 10));
		assertThrows(CustomProcedureException.class, () -> search("name:(", true, true, true, 10));

		List<Object[]> rows = search("payroll", true, true, true, 10);
		assertEquals(1, rows.size());
		assertEquals("", rows.get(0)[3]);

		rows = search("ledger", true, true, true, 10);
		assertEquals(1, rows.size());
		assertArrayEquals(new Object[]{"", "", "", "General ledger"}, Arrays.copyOf(rows.get(0), 4));
	}

	@Test
	public void closeClosesTheInputCursor() throws Exception {
		search("customer", true, true, true, 10);
		procedure.close();
		// A size of zero is taken as the sign that closing the procedure also closed the input
		// rowset.
		assertEquals(0, input.size());
	}
}
