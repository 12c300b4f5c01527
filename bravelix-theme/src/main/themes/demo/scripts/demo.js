/* The demo brand's own script, named by its zenExtraJavascript setting. */
bravelix.brand = "demo";
