/*
 * Standard event categories. Each holds the string that Event stores as its category and that
 * AirbridgeTrackerImpl sends as the context name.
 */
package co.ab180.airbridge.event

enum class StandardEventCategory(val category: String) {
    SIGN_UP("airbridge.user.signup"),
    SIGN_IN("airbridge.user.signin"),
    SIGN_OUT("airbridge.user.signout"),
    HOME_VIEW("airbridge.ecommerce.home.viewed"),
    PRODUCT_VIEW("airbridge.ecommerce.product.viewed"),
    ADD_TO_CART("airbridge.ecommerce.product.addedToCart"),
    ORDER_COMPLETE("airbridge.ecommerce.order.completed")
}
