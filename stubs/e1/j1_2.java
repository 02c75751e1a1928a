// Stand-in for a minified fragment library class that DataStoreInitializer only casts to.
package e1;

public class j1_2 {}
