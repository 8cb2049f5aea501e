/*
 * Describes a user-defined select whose first parameter is the class name under the key "class",
 * followed by unnamed arguments. json and getArgs both skip that first parameter, so they expose
 * only the arguments.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;

import java.util.Iterator;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class UserSelect extends BaseSelect {

    public static final SelectFactory.SelectType TYPE = SelectFactory.SelectType.USERDEFINED;

    protected final String className;

    public UserSelect(String className) {
        super(TYPE, new Pair<String, Object>("class", className));
        this.className = className;
    }

    @Override
    public JSONObject json() {
        JSONObject jo = new JSONObject();
        jo.put("type", type().name());
        jo.put("class", className);
        JSONArray args = new JSONArray();
        Iterator<Pair<String, Object>> it = params().iterator();
        it.next();  // Skip class
        while (it.hasNext()) {
            Pair<String, Object> np = it.next();
            args.add(np.getValue());
        }
        jo.put("args", args);
        return jo;
    }

    public String getClassName() {
        return getString("class");
    }

    public String[] getArgs() {
        // The array is one shorter than the parameter list because the class entry is left out,
        // and each argument is turned into text with Utils.toString; a class plus two arguments
        // gives a two-element array.
        String[] args = new String[params().size() - 1];
        Iterator<Pair<String, Object>> it = params().iterator();
        it.next();  // Skip class
        int i = 0;
        while (it.hasNext()) {
            Pair<String, Object> np = it.next();
            args[i++] = Utils.toString(np.getValue());
        }
        return args;
    }

    public static String toAQLString(String className, String[] params) {
        // Builds a throwaway instance, adds each parameter without a name, and renders it.
        UserSelect us = new UserSelect(className);
        for (String s : params)
            us.addParam(null, s);
        return us.toAQLString();
    }
}
