/*
 * The stand-in for the c-tree native library: transactions, locks and batches.
 */
package ctreestandin;

/**
 * Natives of transactions, locks and batches.
 */
public class Transactions extends Filters {
}
