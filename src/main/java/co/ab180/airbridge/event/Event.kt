/*
 * A custom event's fields. AirbridgeTrackerImpl.trackEvent copies them into an EventBody.Context,
 * using category as the name.
 */
package co.ab180.airbridge.event

class Event(
    val category: String,
    val action: String? = null,
    val label: String? = null,
    val value: Number? = null,
    val customAttributes: Map<String, Any>? = null,
    val semanticAttributes: Map<String, Any>? = null
) {
    /**
     * Stores the standard category's string; PRODUCT_VIEW becomes
     * airbridge.ecommerce.product.viewed.
     */
    constructor(
        category: StandardEventCategory,
        action: String? = null,
        label: String? = null,
        value: Number? = null,
        customAttributes: Map<String, Any>? = null,
        semanticAttributes: Map<String, Any>? = null
    ) : this(category.category, action, label, value, customAttributes, semanticAttributes)
}
