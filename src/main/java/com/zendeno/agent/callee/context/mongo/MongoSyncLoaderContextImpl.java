/*
 * Reads collection names, filters, namespaces and command details out of MongoDB
 * synchronous-driver objects through reflection, so callers need no compile-time dependency on the
 * driver. The static initializer resolves each needed class, field and method once, and stores
 * null for any lookup that throws. Most accessors then check their handle, read the field or
 * invoke the method, and return null when the handle is missing or the call throws. Several
 * accessors pass namespace and find work on to MongoCommonContext. One shared instance is exposed,
 * and every handle is static and final once class init ends.
 */
package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.callback.CallbackFactory;
import com.zendeno.agent.probe.mongodb.DatabaseContext;
import com.zendeno.agent.util.reflect.FieldLookup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class MongoSyncLoaderContextImpl implements DatabaseContext {
	/**
	 * The class has no instance fields, so this one object can serve every caller.
	 */
	public static final MongoSyncLoaderContextImpl INSTANCE = new MongoSyncLoaderContextImpl();
	
	private static final Method dbCollectionNameMethod;
	/**
	 * These come from one try block, so a failure partway through keeps the getters found before
	 * it and leaves the later ones null.
	 */
	private static final Method opCodeMethod, outMessageQueryMethod, opCodeValueMethod;
	private static final Method mapReduceQueryMethod;
	private static final Field mapReduceFilter, mapReduceNamespace;
	/**
	 * At most one of distinctOperations and distinctNamespace ends up non-null.
	 * getDistinctCollectionName uses that to choose between the newer and the older driver layout.
	 */
	private static final Field distinctFilter, distinctFieldName, distinctOperations, distinctNamespace;
	private static final Field syncOperations;
	/**
	 * This is set before the getNamespace lookup runs, so it can be non-null even when
	 * namespaceMethod is null.
	 */
	private static final Class<?> mongoCollectionClass;
	private static final Method namespaceMethod;
	private static final Field groupKeys;
	private static final Field cursorNamespace;
	private static final Class<?> bsonStringClass;
	private static final Method bsonStringValueMethod;
	private static final Class<?> bsonNumberClass;
	private static final Method bsonNumberDoubleMethod;
	
    static {
    	// Driver versions place these classes in different packages, so each lookup falls back to older locations
    	Field mapReduceFilterField = null, mapReduceNamespaceField = null;
    	// Each lookup group catches Throwable, so a missing class or member turns off only the
    	// matching accessor and does not fail class initialization.
    	try {
    		Class<?> mapReduceIterableClass;
    		try {
    			mapReduceIterableClass = Class.forName("com.mongodb.client.internal.MapReduceIterableImpl");
    		}
    		catch (Throwable e2) {
    			mapReduceIterableClass = Class.forName("com.mongodb.MapReduceIterableImpl");
    		}
    		// If the filter lookup throws, the namespace lookup is skipped as well, and both
    		// handles stay null.
    		mapReduceFilterField = FieldLookup.findField(mapReduceIterableClass, "filter").value;
    		mapReduceNamespaceField = FieldLookup.findField(mapReduceIterableClass, "namespace").value;
    	}
    	catch (Throwable e) {
    	}
    	// The finals are assigned from locals after the try, because a static final cannot be
    	// definitely assigned both inside a try and in its catch.
    	mapReduceFilter = mapReduceFilterField;
    	mapReduceNamespace = mapReduceNamespaceField;
    	
    	Field distinctFilterField = null, distinctFieldNameField = null, distinctOperationsField = null, distinctNamespaceField = null;
    	try {
    		Class<?> distinctIterableClass;
    		try {
    			distinctIterableClass = Class.forName("com.mongodb.client.internal.DistinctIterableImpl");
    			// Only the newer class is read for an operations field. The older class is read
    			// for a namespace field instead.
    			distinctOperationsField = FieldLookup.findField(distinctIterableClass, "operations").value;
    		}
    		catch (Throwable e) {
    			distinctIterableClass = Class.forName("com.mongodb.DistinctIterableImpl");
    			distinctNamespaceField = FieldLookup.findField(distinctIterableClass, "namespace").value;
    		}
    		// A throw here leaves filter and fieldName null but keeps whichever of operations or
    		// namespace was already found.
    		distinctFilterField = FieldLookup.findField(distinctIterableClass, "filter").value;
    		distinctFieldNameField = FieldLookup.findField(distinctIterableClass, "fieldName").value;
    	}
    	catch (Throwable e) {
    	}
    	distinctFilter = distinctFilterField;
    	distinctFieldName = distinctFieldNameField;
    	distinctOperations = distinctOperationsField;
    	distinctNamespace = distinctNamespaceField;
    	
    	Field syncOperationsField = null;
    	try {
    		// This field is used to unwrap the distinct iterable's operations object before its
    		// namespace is extracted.
    		Class<?> syncOperationsClass = Class.forName("com.mongodb.internal.operation.SyncOperations");
    		syncOperationsField = FieldLookup.findField(syncOperationsClass, "operations").value;
    	}
    	catch (Throwable e) {
    	}
    	syncOperations = syncOperationsField;

    	Method namespaceMeth = null;
    	Class<?> mongoCollectionCls = null;
    	try {
    		// The class is kept even if the method lookup after it fails, since isMongoCollection
    		// needs only the class.
    		mongoCollectionCls = Class.forName("com.mongodb.client.MongoCollection");
    		namespaceMeth = FieldLookup.lookupMethod(mongoCollectionCls, "getNamespace", new Class[0]).value;
    	}
    	catch (Throwable e) 
    	{}
    	mongoCollectionClass = mongoCollectionCls;
    	namespaceMethod = namespaceMeth;
    	
    	Method dbCollectionNameMeth = null;
    	try {
    		Class<?> dbCollectionClass = Class.forName("com.mongodb.DBCollection");
    		dbCollectionNameMeth = FieldLookup.lookupMethod(dbCollectionClass, "getName", new Class[0]).value;
    	}
    	catch (Throwable e) 
    	{}
    	dbCollectionNameMethod = dbCollectionNameMeth;
    	
    	Method opCodeMeth = null, outMessageQueryMeth = null, opCodeValueMeth = null;
    	try {
    		Class<?> outMessageClass = Class.forName("com.mongodb.OutMessage");
    		opCodeMeth = FieldLookup.findDeclaredMethod(outMessageClass, "getOpCode", new Class[0]).value;
    		outMessageQueryMeth = FieldLookup.findDeclaredMethod(outMessageClass, "getQuery", new Class[0]).value;
    		Class<?> opCodeClass = Class.forName("com.mongodb.OutMessage$OpCode");
    		opCodeValueMeth = FieldLookup.findDeclaredMethod(opCodeClass, "getValue", new Class[0]).value;
    	}
    	catch (Throwable e) 
    	{}
    	opCodeMethod = opCodeMeth;
    	outMessageQueryMethod = outMessageQueryMeth;
    	opCodeValueMethod = opCodeValueMeth;
    	
    	Method mapReduceQueryMeth = null;
    	try {
	    	Class<?> mapReduceCommandClas = Class.forName("com.mongodb.MapReduceCommand");
	    	mapReduceQueryMeth = FieldLookup.findDeclaredMethod(mapReduceCommandClas, "getQuery", new Class[0]).value;
	    }
	    catch (Throwable e) {
	    }
	    mapReduceQueryMethod = mapReduceQueryMeth;
	    
	    Field groupKeysField = null;
	    try {
	    	Class<?> groupCommandClass = Class.forName("com.mongodb.GroupCommand");
	    	groupKeysField = FieldLookup.findField(groupCommandClass, "keys").value;
	    }
	    catch (Throwable e) {
	    }
	    groupKeys = groupKeysField;
	    
	    Field cursorNamespaceField = null;
	    try {
	    	Class<?> cursorClass;
	    	try {
	    		// Candidates are tried in order: CommandCursor, CommandBatchCursor, the internal
	    		// QueryBatchCursor, and finally the older operation-package QueryBatchCursor. The
	    		// first one that loads supplies the namespace field.
	    		try {
	    			cursorClass = Class.forName("com.mongodb.internal.operation.CommandCursor");
	    		}
	    		catch (Throwable e) {
	    			try {
	    				cursorClass = Class.forName("com.mongodb.internal.operation.CommandBatchCursor");
	    			}
	    			catch (Throwable e1) {
	    				cursorClass = Class.forName("com.mongodb.internal.operation.QueryBatchCursor");
	    			}
	    		}
	    	}
	    	catch (Throwable e) {
	    		cursorClass = Class.forName("com.mongodb.operation.QueryBatchCursor");    		
	    	}
	    	cursorNamespaceField = FieldLookup.findField(cursorClass, "namespace").value;
	    }
	    catch (Throwable e) {
	    }
	    cursorNamespace = cursorNamespaceField;
	    
	    Class<?> bsonStringclas = null;
	    Method bsonStringValueMeth = null;
	    Class<?> bsonNumberclas = null;
	    Method bsonNumberDoubleMeth = null;
	    // If the BsonNumber lookups fail, the BsonString handles already found stay set, so string
	    // values can still be read.
	    try {
	    	bsonStringclas = Class.forName("org.bson.BsonString");
	    	bsonStringValueMeth = FieldLookup.lookupMethod(bsonStringclas, "getValue", new Class[0]).value;
	    	bsonNumberclas = Class.forName("org.bson.BsonNumber");
	    	bsonNumberDoubleMeth = FieldLookup.lookupMethod(bsonNumberclas, "doubleValue", new Class[0]).value;
	    }
	    catch (Throwable e) {
	    }
	    bsonStringClass = bsonStringclas;
	    bsonStringValueMethod = bsonStringValueMeth;
	    bsonNumberClass = bsonNumberclas;
	    bsonNumberDoubleMethod = bsonNumberDoubleMeth;
	            
    }
	
	@Override
	public String getOperationNamespace(Object operation) {
		return MongoCommonContext.describeModels(operation);
	}
	
	@Override
	public int getRequestCount(Object operation) {
		return MongoCommonContext.countModels(operation);
	}
	
	@Override
	public String getAggregateCollection(Object command) {
		// Only Map commands are inspected; any other type yields null. For example, {"aggregate":
		// "orders"} returns "orders", {"aggregate": 1} returns "$cmd", and {"aggregate": 2}
		// reaches the BSON checks, matches none and returns null.
		if (command instanceof Map) {
			Map<?, ?> document = (Map<?, ?>) command;
			Object value = document.get("aggregate");
			if (value instanceof String) {
				return (String) value;
			}
			// a numeric value of 1 denotes a database-level aggregation
			if (value instanceof Number) {
				if (((Number) value).doubleValue() == 1) {
					return "$cmd";
				}
			}
			try {
				if (bsonStringValueMethod != null) {
					// This covers aggregate values held as BSON wrapper objects rather than plain
					// Java strings or numbers.
					if (bsonStringClass.isInstance(value)) {
						return (String) bsonStringValueMethod.invoke(value, FieldLookup.EMPTY_ARGS);
					}
				}
				if (bsonNumberDoubleMethod != null) {
					if (bsonNumberClass.isInstance(value)) {
						// The boxed doubleValue result is compared through equals with 1.0. For
						// example, a BsonInt32 of 1 gives 1.0 and maps to "$cmd", while 1.5 falls
						// through to null.
						if (Double.valueOf(1.0).equals(bsonNumberDoubleMethod.invoke(value, FieldLookup.EMPTY_ARGS))) {
							return "$cmd";
						}
					}
				}
			}
			catch (Throwable t) {
				// A reflection failure here returns null at once rather than falling back to any
				// other check.
				return null;
			}
		}
		return null;
	}
	
	@Override
	public String getDatabaseName(Object operation) {
		if (cursorNamespace != null) {
			try {
				// The value read from the cursor's namespace field is turned into a string by the
				// same helper that getNamespaceString uses.
				Object namespace = cursorNamespace.get(operation);
				if (namespace == null) {
					return null;
				}
				return MongoCommonContext.getCollectionNameString(namespace);
			}
			catch (Throwable t) {
			}
		}
		return null;		
	}
	
	@Override
	public Object getGroupKeys(Object groupCommand) {
		if (groupKeys != null) {
			try {
				// This returns whatever the keys field holds, null included. Access failures are
				// swallowed.
				return groupKeys.get(groupCommand);
			}
			catch (Throwable t) {
			}
		}
		return null;		
	}
	
	@Override
	public String getDistinctCollectionName(Object distinctIterable) {
		try {
			// Newer layout: read operations, unwrap it through syncOperations when that handle
			// exists, then extract the namespace. If syncOperations is null, the raw operations
			// object is passed on. Once this branch runs, the namespace branch below never does.
			if (distinctOperations != null) {
				Object operations = distinctOperations.get(distinctIterable);
				if (operations != null) {
					if (syncOperations != null) {
						// The unwrapped value can itself be null, so it is checked again before
						// use.
						operations = syncOperations.get(operations);
					}
					if (operations != null) {
						return MongoCommonContext.getNamespaceFromOperations(operations);
					}
				}
				return null;
			}
			// Older layout: the iterable holds its namespace directly.
			if (distinctNamespace == null) {
				return null;
			}
			Object namespace = distinctNamespace.get(distinctIterable);
			if (namespace == null) {
				return null;
			}
			return getNamespaceString(namespace);
		}
		catch (Throwable t) {
		}
		return null;		
	}
	
	@Override
	public Object getDistinctFilter(Object distinct) {
		if (distinctFilter != null) {
			try {
				return distinctFilter.get(distinct);
			}
			catch (Throwable t) {
			}
		}
		return null;
	}
	
	@Override
	public String getDistinctFieldName(Object distinct) {
		if (distinctFieldName != null) {
			try {
				// If the field holds a non-String, the cast throws and the catch turns that into
				// null.
				return (String) distinctFieldName.get(distinct);
			}
			catch (Throwable t) {
			}
		}
		return null;		
	}
	
	@Override
	public String getCollectionName(Object dbCollection) {
		if (dbCollectionNameMethod != null) {
			try {
				// The getName result is converted with toString, and a null result is returned as
				// null.
				Object value = dbCollectionNameMethod.invoke(dbCollection, FieldLookup.EMPTY_ARGS);
				if (value == null) {
					return null;
				}
				return value.toString();
			}
			catch (Throwable t) {
			}
		}
		return null;
	}
	
	@Override
	public Integer getOpCodeValue(Object opCode) {
		if (opCodeValueMethod != null) {
			try {
				// A non-Integer result makes the cast throw, which ends in null.
				return (Integer) opCodeValueMethod.invoke(opCode, FieldLookup.EMPTY_ARGS);
			}
			catch (Throwable t) {
			}
		}
		return null;
	}
	
	@Override
	public Object getOutMessageOpCode(Object outMessage) {
		if (opCodeMethod != null) {
			try {
				// This returns the op code object itself. getOpCodeValue turns it into its number.
				return opCodeMethod.invoke(outMessage, FieldLookup.EMPTY_ARGS);
			}
			catch (Throwable t) {
			}
		}
		return null;
	}
	
	@Override
	public Object getOutMessageQuery(Object outMessage) {
		if (outMessageQueryMethod != null) {
			try {
				return outMessageQueryMethod.invoke(outMessage, FieldLookup.EMPTY_ARGS);
			}
			catch (Throwable t) {
			}
		}
		return null;		
	}
	
	@Override
	public Object getMapReduceQuery(Object mapReduceCommand) {
		if (mapReduceQueryMethod != null) {
			try {
				return mapReduceQueryMethod.invoke(mapReduceCommand, FieldLookup.EMPTY_ARGS);
			}
			catch (Throwable t) {
			}
		}
		return null;
	}
	
	@Override
	public Object getMapReduceFilter(Object mapReduceIterable) {
		if (mapReduceFilter != null) {
			try {
				// This returns the raw filter object unchanged, or null if the handle or the
				// access fails.
				return mapReduceFilter.get(mapReduceIterable);
			}
			catch (Throwable t) {
			}
		}
		return null;
	}
	
	@Override
	public String getMapReduceNamespace(Object mapReduceIterable) {
		if (mapReduceNamespace != null) {
			try {
				Object namespace = mapReduceNamespace.get(mapReduceIterable);
				if (namespace == null) {
					return null;
				}
				// The namespace read from the map-reduce iterable is formatted the same way as the
				// distinct and collection namespaces.
				return getNamespaceString(namespace);
			}
			catch (Throwable t) {
			}
		}
		return null;		
	}
	
	@Override
	public String getCollectionNamespace(Object collection) {
		if (namespaceMethod != null) {
			try {
				// getNamespace is invoked on the collection, so a collection whose class lacks
				// that method makes invoke throw, and the result is null.
				Object namespace = namespaceMethod.invoke(collection, FieldLookup.EMPTY_ARGS);
				if (namespace == null) {
					return null;
				}
				return getNamespaceString(namespace);
			}
			catch (Throwable t) {
			}
		}
		return null;		
	}
	
	@Override
	public String getNamespaceString(Object namespace) {
		return MongoCommonContext.getCollectionNameString(namespace);
	}
	
	@Override
	public String getFindNamespace(Object findOperation) {
		return MongoCommonContext.getFindNamespaceString(findOperation);		
	}
	
	@Override
	public CallbackFactory getCallbackFactory() {
		// This context supplies no callback factory, so callers receive null.
		return null;
	}
	
	@Override
	public Object getFindFilter(Object findOperation) {
		return MongoCommonContext.getFindFilterValue(findOperation);
	}
	
	@Override
	public boolean isMongoCollection(Object collection) {
		// The null check comes before isInstance, and the result is false whenever MongoCollection
		// could not be loaded.
		return (mongoCollectionClass != null) && (collection != null) && (mongoCollectionClass.isInstance(collection));
	}
}
