package com.qihoo360.accounts.api.auth.listener;

/**
 * Common type of every callback an AuthClient reports to (AuthCallback for token refresh,
 * AuthMobileCallback for plain RPC calls).
 */
public interface AuthListener {
}
