/*
 * Maps app settings to their server-side keys and reads their values on demand from the shared
 * OMUniverse. Each getter takes the first setting stored under the key and converts its text to
 * the type it needs. Most getters fall back to the entry's default when the setting is absent.
 * Nothing is cached, so every read queries the universe again.
 */
package com.melvonix.tpg.domain

import com.melvonix.firmament.universe.OMUniverse

/**
 * Only DELIVERY_INTERVAL_DAYS has a default, the Int 14, and each getter uses the default only if
 * it has that getter's type.
 */
enum class SettingsExtensions(private val key: String, private val defaultValue: Any? = null) {
    QUOTATION_REQUEST_REMARKS_HINT("tpg_quotation_request_remarks_hint"),
    QUOTATION_REQUEST_BUDGET_ENTRY_REQUIRED("tpg_quotation_request_budget_entry_required"),
    DELIVERY_INTERVAL_DAYS("tpg_delivery_interval_days", 14),
    QUOTATION_REQUEST_TYPE_ORDER("tpg_quotation_request_type_order"),
    QUOTATION_REQUEST_SCHEDULED_DESCRIPTION("tpg_quotation_request_scheduled_description"),
    QUOTATION_REQUEST_CLARIFICATION_MINS("tpg_quotation_request_clarification_mins"),
    QUOTATION_REQUEST_QUOTATION_PERIOD_MINS("tpg_quotation_request_quotation_period_mins"),
    QUOTATION_REQUEST_DECISION_MINS("tpg_quotation_request_decision_mins"),
    QUOTATION_REQUEST_QUICK_DEALS_DESCRIPTION("tpg_quotation_request_quick_deals_description"),
    QUOTATION_REQUEST_QUICK_DEALS_CLARIFICATION_MINS("tpg_quotation_request_quick_deals_clarification_mins"),
    QUOTATION_REQUEST_QUICK_DEALS_QUOTATION_PERIOD_MINS("tpg_quotation_request_quick_deals_quotation_period_mins"),
    QUOTATION_REQUEST_QUICK_DEALS_DECISION_MINS("tpg_quotation_request_quick_deals_decision_mins"),
    CUSTOMER_PROFILE_NEW_ACCOUNT_MESSAGE_ENABLED("tpg_customer_profile_new_account_message_enabled"),
    CUSTOMER_PROFILE_FIRST_USE_PROMO_MESSAGE_ENABLED("tpg_customer_profile_first_use_promo_message_enabled"),
    INSURANCE_CATEGORY_TYPES("tpg_insurance_category_types"),
    INSURANCE_PREMIUM_RATE("tpg_insurance_premium_rate"),
    INSURANCE_COVERAGE_MIN_CENTS("tpg_insurance_coverage_min_cents"),
    INSURANCE_COVERAGE_MAX_CENTS("tpg_insurance_coverage_max_cents"),
    INSURANCE_PREMIUM_MIN_CENTS("tpg_insurance_premium_min_cents"),
    INSURANCE_INFO_URL("tpg_insurance_info_url"),
    BOOKING_CANCELLATION_TERMS_URL("tpg_booking_cancellation_terms_url"),
    TRANSPORTER_TERMS_URL("tpg_transporter_terms_url"),
    CUSTOMER_TERMS_URL("tpg_customer_terms_url"),
    SUPPORT_EMAIL("tpg_support_email"),
    CONTACT_PHONE("tpg_contact_phone"),
    CONTACT_EMAIL("tpg_contact_email"),
    CONTACT_ADDRESS("tpg_contact_address"),
    TPG_TRANSPORTER_FAQ_URL("tpg_transporter_faq_url"),
    TPG_SHOWCASE_BANNER_AUTOSCROLL_INTERVAL_SECONDS("tpg_showcase_banner_autoscroll_interval_seconds");

    /**
     * The default goes through the same String cast, so DELIVERY_INTERVAL_DAYS with no setting
     * gives null here, not "14".
     */
    val optStringValue: String?
        get() = (OMUniverse.shared().settingsWithKey(key).firstOrNull()?.value ?: defaultValue) as? String

    /**
     * toInt throws NumberFormatException on non-numeric text instead of falling back; with no
     * setting, DELIVERY_INTERVAL_DAYS gives 14.
     */
    val optIntValue: Int?
        get() = OMUniverse.shared().settingsWithKey(key).firstOrNull()?.value?.toInt() ?: defaultValue as? Int

    val optDoubleValue: Double?
        get() = OMUniverse.shared().settingsWithKey(key).firstOrNull()?.value?.toDoubleOrNull() ?: defaultValue as? Double

    /**
     * This cast is non-null, so it throws when the setting is missing or non-numeric and the
     * default is not a Double.
     */
    val doubleValue: Double
        get() = (OMUniverse.shared().settingsWithKey(key).firstOrNull()?.value?.toDoubleOrNull() ?: defaultValue) as Double

    /**
     * Only the exact text "true" counts: a missing setting, "TRUE" or "1" all give false, and
     * defaultValue is ignored.
     */
    val boolValue: Boolean
        get() = OMUniverse.shared().settingsWithKey(key).firstOrNull()?.value == "true"
}
