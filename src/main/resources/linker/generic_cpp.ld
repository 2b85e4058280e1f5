/*
 * GENERATED FILE - DO NOT EDIT
 * Linker script for ${chipName}
 * Created by ${version} on ${date}
 */
/* INSERT INCLUDES */

ENTRY(${start_symbol})

SECTIONS
{
    /* INSERT TEXT_SECTION */

    /* MAIN TEXT SECTION */
    .text : ALIGN(${text_align})
    {
        FILL(0xff)
        __vectors_start__ = ABSOLUTE(.) ;
        KEEP(*(.isr_vector))
        /* INSERT SECTION_TABLE */
        /* INSERT CRP */
        *(.after_vectors*)
    } > ${CODE}

    .text : ALIGN(${text_align})
    {
        *(.text*)
        /* INSERT RODATA */
        /* INSERT CPP_INFO */
    } > ${CODE}

    /* INSERT EXDATA */

    _etext = .;

    /* INSERT DATA_SECTION */

    /* INSERT MTB_DEFAULT_SECTION */

    /* INSERT MAIN_DATA_SECTION */

    /* INSERT BSS_SECTION */

    /* MAIN BSS SECTION */
    .bss : ALIGN(${bss_align})
    {
        _bss = .;
        *(.bss*)
        *(COMMON)
        . = ALIGN(${bss_align}) ;
        _ebss = .;
        PROVIDE(end = .);
    } > ${DATA}

    /* INSERT NOINIT_SECTION */

    /* DEFAULT NOINIT SECTION */
    .noinit (NOLOAD) : ALIGN(${bss_align})
    {
        _noinit = .;
        *(.noinit*)
        . = ALIGN(${bss_align}) ;
        _end_noinit = .;
    } > ${DATA}

    /* Heap from the end of the data, stack at the top of ${stack_section} */
    PROVIDE(${heap_symbol} = .);
    PROVIDE(_vStackTop = __top_${stack_section} - ${STACK_OFFSET});
}
