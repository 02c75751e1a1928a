// Stand-in for a minified library value class that DataStoreInitializer only passes on.
package e0;

public class a_2 {}
