/*
 * The stand-in for the c-tree native library: records: their values, writing and walking.
 */
package ctreestandin;

/**
 * Natives of records: their values, writing and walking.
 */
public class Records extends Tables {
}
