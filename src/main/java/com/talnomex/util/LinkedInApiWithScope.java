/*
 * Hands the scribe LinkedInApi constructor a new set holding both scope names; their order in the
 * set does not matter.
 */
package com.talnomex.util;

import org.scribe.builder.api.LinkedInApi;

import java.util.Arrays;
import java.util.HashSet;

/**
 * LinkedIn's OAuth 1.0a API asking for the basic profile and the e-mail address.
 */
public class LinkedInApiWithScope extends LinkedInApi {

	public LinkedInApiWithScope() {
		super(new HashSet<String>(Arrays.asList("r_basicprofile", "r_emailaddress")));
	}
}
