package com.fenvavio.advproject.custom.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SectionsInfoFactoryTest {

	/** Rule: a section row reads and writes as isd=..;region=..;type=..; keys ignore case and blanks, bad tokens drop, missing keys read empty. */
	@Test
	void sectionValueFormat() {
		SectionsInfoFactory factory = new SectionsInfoFactory();
		List<SectionsInfoType> rows = factory.parse(List.of("isd=*(.a);region=RAM2;type=.bss",
				" ISD =*(.b); Type=.noinit;region=x=y;type", ""));
		assertEquals("*(.b)", rows.get(1).getIsd());
		assertEquals(".noinit", rows.get(1).getType());
		assertEquals(List.of("isd=*(.a);region=RAM2;type=.bss", "isd=*(.b);region=;type=.noinit", "isd=;region=;type="),
				factory.build(rows));
		assertEquals("isd=null;region=null;type=null", new SectionsInfoType().build());
	}
}
