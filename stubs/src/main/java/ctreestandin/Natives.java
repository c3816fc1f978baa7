/*
 * The stand-in for the c-tree native library: the class that its C bridge calls.
 */
package ctreestandin;

/**
 * The end of the chain of classes that hold the natives; the C bridge looks every native up here.
 */
public class Natives extends Transactions {
}
