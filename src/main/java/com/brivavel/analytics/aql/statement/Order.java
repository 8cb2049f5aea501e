/*
 * Pairs a select with a sort direction and prints ORDER BY items. The static helper prints one
 * order bare and several inside parentheses separated by commas.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQLPrintable;

import java.util.List;

public class Order implements AQLPrintable {
    /**
     * Each constant overrides toString so that printing appends the AQL keyword rather than the
     * enum name.
     */
    public enum Direction {
        ASCENDING {
            @Override
            public String toString() {
                return "ASC";
            }
        },
        DESCENDING {
            @Override
            public String toString() {
                return "DESC";
            }
        };
    }

    public final BaseSelect orderSelect;
    public final Direction direction;

    public Order(BaseSelect orderSelect, Direction direction) {
        this.orderSelect = orderSelect;
        this.direction = direction;
    }

    @Override
    public String toString() {
        return toAQLString();
    }

    @Override
    public String toAQLString() {
    	// A null direction prints "NULL" whatever the select; otherwise it prints the select's
    	// toString, a space, then ASC or DESC.
    	return direction == null ? "NULL" : orderSelect + " " + direction;
    }

    public static void toAQLString(StringBuilder builder, List<Order> orders){
		// For example, one order prints "x DESC" and two print "(x DESC, y ASC)"; an empty list
		// takes the else branch and prints "()".
		if (orders.size() == 1) {
			builder.append(orders.get(0));
		}
		else {
			builder.append("(");
			for(int i=0;i<orders.size();i++){
			    builder.append(orders.get(i));
                // The comma is skipped after the final item so the list closes cleanly before ")".
                if(i < orders.size()-1){
                    builder.append(", ");
                }
			}
			builder.append(")");
		}
    }
}
