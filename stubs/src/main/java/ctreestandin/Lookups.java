/*
 * The stand-in for the c-tree native library: index look-ups: exact and partial matches and result sets.
 */
package ctreestandin;

/**
 * Natives of index look-ups: exact and partial matches and result sets.
 */
public class Lookups extends Records {
}
