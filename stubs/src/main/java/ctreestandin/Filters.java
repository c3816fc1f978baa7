/*
 * The stand-in for the c-tree native library: table filters: conditional expressions, full text search and positions.
 */
package ctreestandin;

/**
 * Natives of table filters: conditional expressions, full text search and positions.
 */
public class Filters extends Catalog {
}
