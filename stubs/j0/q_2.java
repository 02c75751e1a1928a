// Stand-in for a minified library value class that DataStoreInitializer only passes on.
package j0;

public class q_2 {}
