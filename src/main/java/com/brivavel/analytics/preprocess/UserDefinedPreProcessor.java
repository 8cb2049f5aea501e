/*
 * Base for Java pre-processors that the factory builds by class name. Every event and process
 * entry point throws UnsupportedOperationException, so a subclass must override the ones it is
 * fed.
 */
package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.server.SchemaManager;

import java.io.IOException;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Base class for custom event pre-processing 
 */
public class UserDefinedPreProcessor extends PreProcessor {

	protected final SchemaManager schemaManager;
	
	public UserDefinedPreProcessor(SchemaManager schemaManager, String name) {
		super(schemaManager, PreProcessorFactory.PreProcessorType.JAVA, name);
		this.schemaManager = schemaManager;
	}

	/**
	 * @see EventReceiver#event(Object[])
	 */
	@Override
	public void event(Object[] values) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @see EventReceiver#event(Map)
	 */
	@Override
	public void event(Map<String,Object> values) throws IOException {
		throw new UnsupportedOperationException();
	}
		
	@Override
	public void process(String event) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Get the JSON serialisation of this pre-processor
	 */
	@Override
	public final JSONObject json() {
		// Records the runtime class under the 'class' key, which makeFromJSON reads for the JAVA
		// type to rebuild the subclass. Because the method is final, subclasses cannot drop that
		// key.
		JSONObject json = super.json();
		json.put("class", getClass().getName());
		return json;
	}

	@Override
	public void flush() throws IOException {
		//No-op
	}
	
}
