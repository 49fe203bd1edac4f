/**
 * Размеры и отступы экранов меню
 */
public final class Layout {
    public static int lineSpacing = 0;  //расстояние между строками меню
    public static int nameOffset = 18;  //сдвиг строки имени под заголовком
    //число букв на клавишах 0..9: '2' - A B C, '7' - P Q R S, '9' - W X Y Z
    public static int[] keyLetterCounts = {0, 0, 3, 3, 3, 3, 3, 4, 3, 4};
}
