package controllers.branding;

/**
 * The branding selected by the configuration flavour BAWAG. Nothing in the program asks it for anything
 * of its own, so it keeps the defaults of {@link Branding}.
 */
class BAWAGBranding extends Branding {
}
