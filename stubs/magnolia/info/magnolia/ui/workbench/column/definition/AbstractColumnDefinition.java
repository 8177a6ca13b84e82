/*
 * Stands in for the host CMS's class of the same name (Magnolia 5): only what this module uses. The
 * host's UI, which shows the columns, is not here.
 */
package info.magnolia.ui.workbench.column.definition;

/**
 * Base of the column definitions of a workbench.
 */
public abstract class AbstractColumnDefinition {
}
