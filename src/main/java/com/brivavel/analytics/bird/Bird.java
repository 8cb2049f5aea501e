package com.brivavel.analytics.bird;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.model.DataDef;

import java.io.IOException;
import java.util.Collection;

import net.minidev.json.JSONObject;

/**
 * A Bird is a mapping of events to counters for a set of aggregates.
 * 
 */
public interface Bird extends EventReceiver, Queryable{

  // ********** Provided by AbstractEventReceiver. ********** //
  
  /**
   * @return A JSON structure with stats about usage of this Bird.
   */
  public JSONObject getStats();
  
  /**
   * Types of statistics that are gathered. These are returned by getStats().
   */
  public enum Stats {
  	/**
  	 * toString gives the lower-case name, for example "mem_free". getStats keys its JSON with
  	 * name(), so those keys stay upper-case, for example "MEM_FREE".
  	 */
  	TIME{
  		@Override
  		public String toString(){
  			return this.name().toLowerCase();
  		}
  	},
  	EVENTS{
  		@Override
  		public String toString(){
  			return this.name().toLowerCase();
  		}
  	},
  	SLICES{
  		@Override
  		public String toString(){
  			return this.name().toLowerCase();
  		}
  	},
  	QUERIES{
  		@Override
  		public String toString(){
  			return this.name().toLowerCase();
  		}
  	},
  	COUNTERS{
  		@Override
  		public String toString(){
  			return this.name().toLowerCase();
  		}
  	},
    /**
     * MEM_FREE, MEM_TOTAL and MEM_MAX are filled from Runtime in getStats rather than counted per
     * event.
     */
    MEM_FREE {
        @Override
        public String toString(){
            return this.name().toLowerCase();
        }
    },
    MEM_TOTAL {
        @Override
        public String toString(){
            return this.name().toLowerCase();
        }
    },
    MEM_MAX {
        @Override
        public String toString(){
            return this.name().toLowerCase();
        }
    };
  }

  /** Return the input data that this Bird can understand. */
  DataDef getTypes();

  /**
   * Truncate this bird, deleting all data in it.
   */
  void truncate() throws IOException;
  
  /**
   * Delete this Bird's data.
   */
  void drop() throws IOException;
  
  /**
   * Create an empty clone of this bird with the given aggregates to compute.
   */
  Bird spawn(final Collection<AbstractCompositeSelect<?>> newAggregates);
}
