package com.fenvavio.advproject.custom.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.advproject.TestRuntime;
import com.fenvavio.config.database.TargetConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

import start.Start;

class HeapStackInfoTest {

	/** Rule: the heap/stack value is heap then stack; regions by name, alias or Default; Default sizes are 4 KB at most. */
	@Test
	void heapStackValueFormat() throws Exception {
		TestRuntime.boot();
		Start.createProject("t3_heapStack", "LPC1768", false);
		TargetConfig tc = TargetConfig.findTargetConfig("t3_heapStack");
		List<HeapStackInfo> infos = HeapStackInfo.parse(
				"Region=Default;Location=Post Data;Size=Default&Region=RAM2;Location=End;Size=0x800&Region=Nowhere", tc);
		assertEquals(3, infos.size());
		assertEquals("SRAM_LOCAL", infos.get(0).getRegion().getName());
		assertEquals("Post Data", infos.get(0).getValue("Location"));
		assertEquals("0x1000", infos.get(0).getDefaulSize("SRAM_LOCAL", infos.get(0).getValue("Size")));
		assertEquals("SRAM_AHB", infos.get(1).getRegion().getName());
		assertEquals("0x800", infos.get(1).getDefaulSize("SRAM_AHB", infos.get(1).getValue("Size")));
		assertNull(infos.get(2).getRegion());
		assertTrue(HeapStackInfo.parse(null, tc).isEmpty());
	}
}
