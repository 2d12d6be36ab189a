/*
 * Empty type with no members; DerbyDataSource keeps two references to it that start as null.
 */
package de.elbelio.tourenplaner.client.data;

public class DBStructure
{
}
