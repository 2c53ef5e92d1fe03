package com.dralelix.sdk.core;

/*
	Encapsulates an error reported by the DraleLix SDK. Instances of this object have a code (which can be checked against the class' public constants)
	and sometimes a description
 */
public class DQError extends Error {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The maximum int keeps the generic code apart from the small specific codes.
	 */
	public static final int E_GENERIC = Integer.MAX_VALUE;
	public static final int E_TIMEOUT = 1;
	public static final int E_UNSUPPORTED = 2;
	public static final int E_NOTENABLED = 3;
	
	public int code;
	public String description;
	
	private DQError() {
		
	}

	public DQError(String description) {
		this.code = E_GENERIC;
		this.description = description;
	}

	@Override
	public String getMessage() {
		return description;
	}

	/**
	 * With no extra text, the description is just the base text for the code.
	 */
	public DQError(int code) {
		this(code, null);
	}

	/**
	 * The code picks the base text; unlisted codes give "Unknown error". Non-empty extra text is
	 * appended after ": ", e.g. E_TIMEOUT with "x" gives "Timeout: x".
	 */
	public DQError(int code, String additionalDescription) {
		this.code = code;		
		switch (this.code) {
		case E_TIMEOUT:
			description = "Timeout";
			break;
		case E_UNSUPPORTED:
			description = "Unsupported Feature";
			break;
		case E_NOTENABLED:
			description = "Feature not enabled";
			break;
		case E_GENERIC:
			description = "Generic error";
			break;
			
		default:
			description = "Unknown error";
			break;
		}
		if (additionalDescription != null && additionalDescription.length() != 0) {
			description += ": "+additionalDescription;
		}
	}
}
