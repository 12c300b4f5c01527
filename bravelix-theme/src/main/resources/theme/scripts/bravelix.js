/* The theme's core script (bundle list name "bravelix"). */
var bravelix = bravelix || {};
