// Stand-in for the Composite server: it loads ResourceSearch the way the server loads a custom
// procedure, binds the command-line arguments to its inputs, and prints the output cursor.
package server;

import com.compositesw.extension.CustomCursor;
import com.compositesw.extension.ParameterInfo;
import com.ralsavan.search.ResourceSearch;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

public class ProcedureHost {

	public static void main(String[] args) throws Exception {
		ResourceSearch procedure = new ResourceSearch();
		procedure.initialize((level, message) -> System.err.println(level + " " + message));

		ArrayList<ParameterInfo> inputs = new ArrayList<ParameterInfo>();
		for (ParameterInfo param : procedure.getParameterInfo()){
			if (param.getDirection() == DatabaseMetaData.procedureColumnIn){
				inputs.add(param);
			}
		}
		if (args.length < inputs.size()){
			StringBuilder usage = new StringBuilder("usage: ProcedureHost");
			for (ParameterInfo param : inputs){
				usage.append(' ').append(param.getName());
			}
			System.err.println(usage + "  (the word null passes SQL NULL)");
			System.exit(2);
		}

		// Inputs are bound in the order and by the types that getParameterInfo declares.
		Object[] values = new Object[inputs.size()];
		for (int i = 0; i < values.length; i++){
			if (args[i].equals("null")){
				continue;
			}
			switch (inputs.get(i).getType()){
				case Types.BOOLEAN: values[i] = Boolean.valueOf(args[i]); break;
				case Types.INTEGER: values[i] = Integer.valueOf(args[i]); break;
				case 5521: values[i] = readResources(Files.newBufferedReader(Paths.get(args[i]))); break;
				default: values[i] = args[i];
			}
		}
		procedure.invoke(values);

		CustomCursor cursor = (CustomCursor) procedure.getOutputValues()[0];
		ParameterInfo[] columns = cursor.getColumnInfo();
		String[] header = new String[columns.length];
		for (int i = 0; i < columns.length; i++){
			header[i] = columns[i].getName();
		}
		printLine(header);
		Object[] row;
		while ((row = cursor.next()) != null){
			printLine(row);
		}
		// The procedure's close() closes the output cursor, and with it the input cursor.
		procedure.close();
	}

	private static void printLine(Object[] values) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++){
			line.append(i == 0 ? "" : "\t").append(values[i]);
		}
		System.out.println(line);
	}

	// Reads one resource a line, tab-separated: resource_name, resource_type, parent_path, annotation.
	// An empty field is NULL.
	public static CachedRowSet readResources(BufferedReader in) throws Exception {
		RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
		meta.setColumnCount(4);
		for (int i = 1; i <= 4; i++){
			meta.setColumnType(i, Types.VARCHAR);
			meta.setNullable(i, DatabaseMetaData.columnNullable);
		}
		CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
		rows.setMetaData(meta);
		String line;
		while ((line = in.readLine()) != null){
			String[] fields = line.split("\t", -1);
			rows.moveToInsertRow();
			for (int i = 0; i < 4; i++){
				if (i < fields.length && !fields[i].isEmpty()){
					rows.updateString(i + 1, fields[i]);
				}else{
					rows.updateNull(i + 1);
				}
			}
			rows.insertRow();
			rows.moveToCurrentRow();
		}
		in.close();
		rows.beforeFirst();
		return rows;
	}
}
