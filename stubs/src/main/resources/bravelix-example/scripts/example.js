/* Stand-in for another plug-in of the site (the example in atlassian-plugin.xml): its script. */
var bravelixExample = true;
