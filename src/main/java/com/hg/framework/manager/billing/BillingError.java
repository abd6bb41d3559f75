package com.hg.framework.manager.billing;

/** Why a purchase failed; in the order of the backends' int error codes */
public enum BillingError {
	ERROR_NO_ERROR,
	ERROR_USER_CANCELED,
	ERROR_NETWORK_ERROR,
	ERROR_BILLING_NOT_SUPPORTED,
	ERROR_ITEM_UNAVAILABLE,
	ERROR_DEVELOPER_ERROR,
	ERROR_ITEM_ALREADY_OWNED,
	ERROR_ITEM_NOT_OWNED,
	ERROR_UNKNOWN
}
