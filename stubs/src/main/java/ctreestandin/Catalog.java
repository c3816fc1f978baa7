/*
 * The stand-in for the c-tree native library: the tables of a database: listing, renaming, dropping, cloning, rebuilding, virtual tables and partitions.
 */
package ctreestandin;

/**
 * Natives of the tables of a database: listing, renaming, dropping, cloning, rebuilding, virtual tables and partitions.
 */
public class Catalog extends Lookups {
}
