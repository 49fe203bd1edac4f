/**
 * Фигура на поле: атом и его связи (строка Board.config)
 */
public final class Cell {
    public int[] config;
    public boolean marked = false;  //все связи атома соединены

    public Cell(int[] config) {
        this.config = config;
    }
}
