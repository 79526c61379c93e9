/*
 * Builds an in-memory Lucene index from rows of resource metadata read from an input cursor, runs
 * a word query over it, and returns the best matches as an output cursor. The platform calls
 * initialize to keep the execution environment, then invoke, which reads the parameters and
 * constructs OutputCursor. That constructor does the whole index-and-search pass at once, filling
 * a list that next() then hands out row by row. The cursor reads the outer instance's parameter
 * fields and logging environment, so invoke must set them before building it.
 */
package com.ralsavan.search;

import com.compositesw.extension.CustomCursor;
import com.compositesw.extension.CustomProcedure;
import com.compositesw.extension.CustomProcedureException;
import com.compositesw.extension.ExecutionEnvironment;
import com.compositesw.extension.ParameterInfo;

import java.io.IOException;
import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * Custom procedure that performs a word search against
 * Composite metadata of the resources in the input cursor.
 * Uses the Lucene Search Engine.
 * 
 */
public class ResourceSearch implements CustomProcedure, Serializable{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Used only by search for logging, so initialize must run before invoke.
	 */
	private transient ExecutionEnvironment qenv;
	private transient CustomCursor outputCursor;
	@SuppressWarnings("unused")
	private boolean invoked;
	
	//Procedure parameters
	private String search_string;
	private boolean search_on_name;
	private boolean search_on_annotation;
	private boolean search_on_parent_path;
	/**
	 * Passed to TopScoreDocCollector.create as the number of hits kept, so it caps the rows
	 * returned.
	 */
	private int max_results;
	
	@Override
	public void initialize(ExecutionEnvironment qenv) throws SQLException {
		this.qenv = qenv;
	}

	@Override
	public ParameterInfo[] getParameterInfo() {		
		// Six parameters: five inputs, then one output cursor. invoke reads inputValues by these
		// positions 0 to 5, and getOutputValues returns one value for the single out parameter, so
		// reordering here means changing both.
		return new ParameterInfo[] {
			
			//search_string
			new ParameterInfo("search_string", Types.VARCHAR, DatabaseMetaData.procedureColumnIn),
			
			//search_on_name
			new ParameterInfo("search_on_name", Types.BOOLEAN, DatabaseMetaData.procedureColumnIn),
			
			//search_on_annotation
			new ParameterInfo("search_on_annotation", Types.BOOLEAN, DatabaseMetaData.procedureColumnIn),
			
			//search_on_parent_path
			new ParameterInfo("search_on_parent_path", Types.BOOLEAN, DatabaseMetaData.procedureColumnIn),
		
			//max_results
			new ParameterInfo("max_results", Types.INTEGER, DatabaseMetaData.procedureColumnIn),
		
			//input_cursor
			new ParameterInfo("input_cursor", 
					5521,
					DatabaseMetaData.procedureColumnIn,
					new ParameterInfo[] {
					new ParameterInfo("resource_name", Types.VARCHAR, 0),
					new ParameterInfo("resource_type", Types.VARCHAR, 0),
					new ParameterInfo("parent_path", Types.VARCHAR, 0),
					new ParameterInfo("annotation", Types.VARCHAR, 0)
				}
			),
			
			//search_results
			new ParameterInfo("search_results",
					5521,
					DatabaseMetaData.procedureColumnOut, 
					new ParameterInfo[] { 
					new ParameterInfo("resource_name", Types.VARCHAR, 0),
					new ParameterInfo("resource_type", Types.VARCHAR, 0),
					new ParameterInfo("parent_path", Types.VARCHAR, 0),
					new ParameterInfo("annotation", Types.VARCHAR, 0),
					new ParameterInfo("search_score", Types.FLOAT, 0)
				}
			)
		};
	}


	@Override
	public void invoke(Object[] inputValues) throws CustomProcedureException, SQLException {
		
		// Stays null when inputValues is null, the search string is null or no cursor is passed.
		// runSearch then fails on resultSet.next(), and that failure reaches the caller as a
		// CustomProcedureException.
		ResultSet rs = null;

		//input parameter - search_string
		if (inputValues != null && inputValues[0] != null) {
			
			this.search_string = String.valueOf(inputValues[0]);
			//input parameter - search_on_name
			if (inputValues[1] != null){
				// A null flag defaults to true, so an omitted flag keeps that field searchable.
				this.search_on_name = (Boolean)inputValues[1];
			}else{
				this.search_on_name = true;
			}
			//input parameter - search_on_annotation
			if (inputValues[2] != null){
				this.search_on_annotation = (Boolean)inputValues[2];
			}else{
				this.search_on_annotation = true;
			}
			//input parameter - search_on_parent_path
			if (inputValues[3] != null){
				this.search_on_parent_path = (Boolean)inputValues[3];
			}else{
				this.search_on_parent_path = true;
			}
			//input parameter - max_results
			if (inputValues[4] != null){
				this.max_results = (Integer)inputValues[4];
			}else{
				// With no max_results given, at most 100 hits are returned.
				this.max_results = 100;
			}
			//input parameter - input_cursor
			if (inputValues[5] != null){
				rs = (ResultSet) inputValues[5]; // will contain the list of resources being searched
			}
			
		}
		//create output cursor that will also execute the search
		outputCursor = new OutputCursor(rs);	
	}

	@Override
	public int getNumAffectedRows() {
		// No effect on rows 
		return 0;
	}

	@Override
	public Object[] getOutputValues() {
		// The cursor already holds every result, so this single element is all the out parameter
		// needs.
		return new Object[]{outputCursor}; 
	}

	@Override
	public String getName() {
		return "resourceSearch";
	}

	@Override
	public String getDescription() {
		return "Custom procedure that performs a word search against Composite Metadata using the Lucene Search Engine";
	}

	@Override
	public boolean canCommit() {
		return true;
	}

	@Override
	public void commit() throws SQLException {
		
		//do nothing
	}

	@Override
	public void rollback() throws SQLException {
		//do nothing
	}

	@Override
	public boolean canCompensate() {
		return true;
	}

	@Override
	public void compensate(ExecutionEnvironment qenv) throws SQLException {
		
		//do nothing
	}

	@Override
	public void close() throws CustomProcedureException, SQLException {
		// Relies on invoke having built the cursor. Closing it closes the input result set.
		outputCursor.close();
	}

	class OutputCursor implements CustomCursor{

		/**
		 * Index of the next row to return. It keeps advancing past the end, so later calls to
		 * next() also return null.
		 */
		private int counter = 0;
		private ArrayList<Object[]> results = null;
		private Object[] objRow;
		private ResultSet resultSet;

		public OutputCursor(ResultSet rs) throws CustomProcedureException {
			resultSet = rs;
			results = new ArrayList<Object[]>();
			// The search runs here, so every hit is computed before the first next() call, and
			// index or query errors surface from invoke.
			runSearch();
		}

		@Override
		public ParameterInfo[] getColumnInfo() {
			return new ParameterInfo[] {
					new ParameterInfo("resource_name", Types.VARCHAR, 0),
					new ParameterInfo("resource_type", Types.VARCHAR, 0),
					new ParameterInfo("parent_path", Types.VARCHAR, 0),
					new ParameterInfo("annotation", Types.VARCHAR, 0),
					new ParameterInfo("search_score", Types.FLOAT, 0)
			};
		}

		@Override
		public Object[] next() throws CustomProcedureException, SQLException {

			// Copies the five columns into a fresh array. Once counter passes the last result,
			// null is returned to mark the end of the cursor.
			objRow = new Object[5];

			if (counter < results.size()){
				objRow[0] = results.get(counter)[0];
				objRow[1] = results.get(counter)[1];
				objRow[2] = results.get(counter)[2];
				objRow[3] = results.get(counter)[3];
				objRow[4] = results.get(counter)[4];

			}else{
				objRow=null;
			}
			counter++;
			return objRow;
		}

		@Override
		public void close() throws CustomProcedureException, SQLException {
			if (resultSet != null){
				resultSet.close();
			}
		}

		private void runSearch() throws CustomProcedureException {

			RAMDirectory idx = new RAMDirectory(); // Construct in-memory index

			try {
				// Create index for all resources in the input cursor
				IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_33, new StandardAnalyzer(Version.LUCENE_33));
				// The same StandardAnalyzer is used by the query parser, so query words and
				// indexed words are tokenized and lowercased alike.
				IndexWriter writer = new IndexWriter(idx, config);
				String resource_name;
				String resource_type;
				String parent_path;
				String annotation;
				// If no input cursor was given, resultSet is null here. The exception is caught
				// below and handed to the caller.
				while (resultSet.next()){
					resource_name = resultSet.getString(1);
					resource_type = resultSet.getString(2);
					parent_path = resultSet.getString(3);
					annotation = resultSet.getString(4);
					// A Lucene Field does not accept a null value, so a resource without a name, type
					// or parent path is indexed with empty text there, as an annotation is below.
					if(resource_name == null){
						resource_name = "";
					}
					if(resource_type == null){
						resource_type = "";
					}
					if(parent_path == null){
						parent_path = "";
					}
					Document doc = new Document();
					// ANALYZED splits the value into words. NOT_ANALYZED indexes the whole value
					// as one token, so a query word matches only if it equals the entire value.
					// Either way the value is stored for output.
					if (search_on_name){
						doc.add(new Field("resource_name", resource_name, Field.Store.YES, Field.Index.ANALYZED ));
					}else{
						doc.add(new Field("resource_name", resource_name, Field.Store.YES, Field.Index.NOT_ANALYZED ));
					}
					// resource_type is never analyzed and is not among the parser's fields, so it
					// is only stored and returned, never searched.
					doc.add(new Field("resource_type", resource_type, Field.Store.YES, Field.Index.NOT_ANALYZED));
					if (search_on_parent_path){
						doc.add(new Field("parent_path", parent_path, Field.Store.YES, Field.Index.ANALYZED ));
					}else{
						doc.add(new Field("parent_path", parent_path, Field.Store.YES, Field.Index.NOT_ANALYZED));
					}
					if(annotation == null){
						annotation = "";
					}
					if(search_on_annotation){
						doc.add(new Field("annotation", annotation, Field.Store.YES, Field.Index.ANALYZED));
					}else{
						doc.add(new Field("annotation", annotation, Field.Store.YES, Field.Index.NOT_ANALYZED));
					}
					writer.addDocument(doc);
				}
				// close commits the added documents, so the IndexSearcher opened next sees every
				// row.
				writer.optimize();
				writer.close();

				// Search index
				Searcher searcher = new IndexSearcher(idx); 
				search(searcher, search_string);
				searcher.close();

			} catch (IOException ioe) {
				// Failures reach the caller, so a bad query or unreadable input is an error and
				// not a cursor with no rows.
				throw new CustomProcedureException(ioe);
			} catch (Exception pe) {
				// Catches everything else, such as a ParseException from the query or the null
				// cursor failure above.
				throw new CustomProcedureException(pe);
			}
		}

		private void search(Searcher searcher, String queryString) throws ParseException, IOException {
	        
			// Build a Query object
	        MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_33,
	        		new String[]{"resource_name", "parent_path", "annotation"}, new StandardAnalyzer(Version.LUCENE_33));
	        
	        // An unquoted word is searched in all three fields, and several words are ORed by
	        // default. For example, "customer order" matches a resource with either word in its
	        // name, parent path or annotation. Bad syntax, such as an unbalanced quote, throws
	        // ParseException.
	        Query query = parser.parse(queryString);
	
	        // Search for the query
	        TopScoreDocCollector collector = TopScoreDocCollector.create(max_results, false);
	        // The collector keeps at most max_results hits, highest score first.
	        searcher.search(query, collector);
	
	        ScoreDoc[] hits = collector.topDocs().scoreDocs;
	
	        // Examine the collector to see if there were any matches
	        int hitCount = collector.getTotalHits();
	        // getTotalHits counts every match, not just the kept ones. For example, 250 matches
	        // with max_results 100 logs 250 but yields 100 rows.
	        qenv.log(2, hitCount + " total matching documents");
	 
	        if (hitCount == 0) {
	            qenv.log(2,"No matches were found for \"" + queryString + "\"");
	        }else{
	        	qenv.log(2,"Hits for \"" + queryString + "\" were found in resources:");
	        }
	 
	        // Iterate over the top hits
	        for (int i = 0; i < hits.length; i++) {
	            ScoreDoc scoreDoc = hits[i];
	            int docId = scoreDoc.doc;
	            Document doc = searcher.doc(docId);
	            // Columns follow the order declared in getColumnInfo, with the score boxed as a
	            // Float for the FLOAT column. Values that were null on input come back as empty
	            // strings.
	            results.add(new Object[]{
	            		doc.get("resource_name"), //0
	            		doc.get("resource_type"), //1
	            		doc.get("parent_path"),   //2
	            		doc.get("annotation"),    //3
	            		Float.valueOf(scoreDoc.score)}); //4
	        }
	    }
	}
}
