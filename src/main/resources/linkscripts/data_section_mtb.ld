
/* MTB section for ${memory_name} */
.mtb_buffer_${memory_alias} (NOLOAD) :
{
   KEEP(*(.mtb.$${memory_alias}*))
   KEEP(*(.mtb.$${memory_name}*))
} > ${memory_name}
