/*
 * Forwards each SimpleSchemaStorage call unchanged to the wrapped storage in underlying, including
 * shutdown. A subclass can override just the calls it needs and inherit plain delegation for the
 * rest.
 */
package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.Nameable;

import java.io.IOException;
import java.util.Collection;

public class SimpleSchemaStorageAdapter<X extends Nameable> implements SimpleSchemaStorage<X> {

  /**
   * The wrapped storage; protected so subclasses can call it directly.
   */
  protected SimpleSchemaStorage<X> underlying;

  public SimpleSchemaStorageAdapter(SimpleSchemaStorage<X> underlying) throws IOException {
    this.underlying = underlying;
  }

  @Override
  public boolean contains(String name) throws IOException {
    return underlying.contains(name);
  }

  @Override
  public void drop(String name) throws IOException {
    underlying.drop(name);
  }

  @Override
  public X get(String name) throws IOException {
    return underlying.get(name);
  }

  @Override
  public Collection<X> getAll() throws IOException {
    return underlying.getAll();
  }

  @Override
  public Collection<String> listAll() throws IOException {
    return underlying.listAll();
  }

  @Override
  public void put(String name, X item) throws IOException {
    // The name is passed through as given; nothing here checks it against the item's own name.
    underlying.put(name, item);
  }

  @Override
  public void shutdown() {
    underlying.shutdown();
  }

}
