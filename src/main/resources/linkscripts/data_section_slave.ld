
/* ${slave_name} image in ${memory_name} */
.data_${memory_alias}${slave_text_section_normalized}_text : ALIGN(${data_align})
{
   FILL(0xff)
   _${slave_text_section_normalized}_START__ = .; /* start of slave image */
   KEEP(*(${slave_text_section}))
} > ${memory_name} AT>${CODE}

.data_${memory_alias}${slave_text_section_normalized}_ARM_extab : ALIGN(${data_align})
{
   KEEP(*(${slave_text_section}.ARM.extab))
} > ${memory_name} AT>${CODE}

.data_${memory_alias}${slave_text_section_normalized}_ARM_exidx : ALIGN(${data_align})
{
   KEEP(*(${slave_text_section}.ARM.exidx))
} > ${memory_name} AT>${CODE}

.data_${memory_alias}${slave_text_section_normalized}_data : ALIGN(${data_align})
{
   KEEP(*(${slave_text_section}_data_*)) KEEP(*(${slave_text_section}_data))
   _${slave_text_section_normalized}_END__ = .; /* end of slave image */
   ASSERT(!(_${slave_text_section_normalized}_START__ == _${slave_text_section_normalized}_END__), "No slave code for ${slave_name}");
   ASSERT(ABSOLUTE(_${slave_text_section_normalized}_START__) == __vectors_start__${slave_text_section_normalized}, "${slave_name} execute address differs from address provided in source image");
} > ${memory_name} AT>${CODE}

/* DATA section for ${memory_name} */
.data_${memory_alias} : ALIGN(${data_align})
{
   FILL(0xff)
   PROVIDE(__start_data_${memory_alias} = .) ;
   *(.ramfunc.$${memory_alias}*)
   *(.ramfunc.$${memory_name}*)
$$$IOH$$$
   *(.data.$${memory_alias}*)
   *(.data.$${memory_name}*)
   . = ALIGN(${data_align}) ;
   PROVIDE(__end_data_${memory_alias} = .) ;
} > ${memory_name} AT>${CODE}
