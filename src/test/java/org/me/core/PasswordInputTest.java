package org.me.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The typed password reports each change to the lock screen as an addition or a removal. */
public class PasswordInputTest {

	@Test
	public void removingACharacterIsReportedAsARemoval() {
		final StringBuilder changes = new StringBuilder();
		PasswordInput input = new PasswordInput(new PasswordInput.PasswordInputChange() {
			@Override
			public void onContentChange(String content, int changeType) {
				changes.append(content).append('=').append(changeType).append(';');
			}
		});
		input.append("12");
		input.deleteCharAt(0);
		input.deleteAll();
		assertEquals("12=1;2=2;=2;", changes.toString());
	}
}
