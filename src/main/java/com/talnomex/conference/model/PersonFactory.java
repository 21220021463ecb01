/*
 * Returns the speakers as a new ArrayList of App's person list, so changes to it leave App's list
 * as it is.
 */
package com.talnomex.conference.model;

import com.talnomex.conference.App;

import java.util.ArrayList;
import java.util.List;

public class PersonFactory {

    public static List<Person> getSpeakers() {       
    	return new ArrayList<Person>(App.getPersonList());
    }

}
