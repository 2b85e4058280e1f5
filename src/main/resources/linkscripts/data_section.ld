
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
