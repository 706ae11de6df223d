/*
 * As built by PackageVerifier.verify, valid is true exactly when errors is empty.
 */
package net.torlabex.bridge.core

data class VerificationReport(val valid: Boolean, val errors: List<String>)
