// Stand-in for ZBar's SymbolSet (its native library can't load here): the codes of the last scan.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
