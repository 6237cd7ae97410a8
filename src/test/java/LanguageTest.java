import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest
{
	@Test
	public void theListShowsEachLanguagesPictureAndAConfirmedChoiceChangesTheTextsForGood() throws Exception
	{
		// Down moves to the second language, whose preview image then loads. Fire asks for
		// confirmation on page 14, and fire there applies the choice and returns to the menu in
		// German.
		Phone.toMainMenu();
		Phone.open(Phone.LANGUAGE);
		final MenuScreen2 menu = (MenuScreen2) Phone.screen();
		Phone.awaitItem(0);
		Phone.press(Phone.DOWN);
		Phone.await("the language's picture", new Phone.Condition()
		{
			public boolean holds()
			{
				return menu.previewId == 1 && menu.previewImage != null;
			}
		});
		Phone.press(Phone.FIRE);
		Phone.awaitItem(14);
		Phone.press(Phone.FIRE);
		Phone.awaitItem(-1);
		assertEquals("Sprache", Phone.entry());
		assertEquals(1, Robinsons.savedTarget);

		// After a restart the stored choice skips the language list: the sound question (state 1)
		// opens straight away, in German.
		Phone.start(true);
		PageListScreen question = (PageListScreen) Phone.awaitScreen(PageListScreen.class);
		assertEquals(1, question.state);
		assertEquals("Mit Ton spielen?", question.items[0]);
	}
}
