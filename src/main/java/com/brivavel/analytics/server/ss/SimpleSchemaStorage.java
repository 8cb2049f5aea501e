package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.Nameable;

import java.io.IOException;
import java.util.Collection;

/**
 * Storage for named items.
 */
public interface SimpleSchemaStorage<X extends Nameable> {

  public abstract boolean contains(String name) throws IOException;

  /**
   * The key is the name argument, not a name read from the item.
   */
  public abstract void put(String name, X item) throws IOException;

  /**
   * Drops a named item definition.
   * 
   * @param name
   *          Name of the item definition to drop.
   * @throws IOException
   */
  public abstract void drop(String name) throws IOException;

  /**
   * Gets a item.
   * 
   * @param name
   *          The name of the required item definition.
   * @return The item definition.
   * @throws IOException
   */
  public abstract X get(String name) throws IOException;

  /**
   * Lists the names of all named items.
   * 
   * @return The names of the items.
   * @throws IOException
   */
  public abstract Collection<String> listAll() throws IOException;

  /**
   * Lists all items.
   * 
   * @throws IOException
   */
  public abstract Collection<X> getAll() throws IOException;

  /**
   * Releases whatever the storage holds; adapters forward it.
   */
  public void shutdown();
}
