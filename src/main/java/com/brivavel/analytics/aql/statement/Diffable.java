/*
 * Lets a statement carry a DIFF or CUM mode, with helpers that print the mode as AQL and read it
 * from text or from a parameter map.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.config.Parameters;
import com.brivavel.analytics.server.ServerException;

import java.util.Map;

public interface Diffable {

	public static enum DiffCumType {
		DIFF, CUM;

		public static void toAQLString(StringBuilder builder, DiffCumType diffCum) {
			if (diffCum != null) {
				switch (diffCum) {
				case DIFF:
					builder.append("DIFF ");
					break;
				case CUM:
					builder.append("CUMULATIVE ");
					break;
				default:
					throw new ServerException("Unknown diff-cum type '"
							+ diffCum + "'");
				}
			}
		}

		public static DiffCumType extractDiff(Map<String, String> params) {
			if (params == null)
				return null;
			// remove takes the "diff" entry out of the caller's map, so it is not seen again as an
			// ordinary parameter.
			return parse(params.remove("diff"));
		}

		public static DiffCumType parse(String str) {
			if (str == null)
				return null;
			String ustr = str.toUpperCase(Parameters.locale);
			try {
				// Exact enum names match here. The catch maps aliases, for example "cumulative" to
				// CUM and "difference" to DIFF, and throws for anything else.
				return DiffCumType.valueOf(ustr);
			} catch (Exception exn) {
				if ("CUM".equals(ustr))
					return DiffCumType.CUM;
				if ("CUMULATIVE".equals(ustr))
					return DiffCumType.CUM;
				if ("DIFFERENCE".equals(ustr))
					return DiffCumType.DIFF;
				if ("DIFF".equals(ustr))
					return DiffCumType.DIFF;
				throw new IllegalArgumentException("Unknown diffCum type "
						+ ustr);
			}
		}
	}

	public abstract void setDiffCumType(DiffCumType diffCumType);

	public abstract DiffCumType getDiffCumType();
}
