/**
 * Adds no members of its own; implementing classes gain the members of GameTables through it.
 */
public abstract interface Renderable extends GameTables
{
}
