#!/system/bin/sh
# Every 2 s rewrites task_list.txt beside this script: one "pid user name cpu% mem% res" line a
# process (res in KiB), no header, for TaskManager.
list="$(dirname "$0")/task_list.txt"
while true; do
	ps -eo pid=,user=,pcpu=,pmem=,rss=,comm= | awk '{ name = $6; for (i = 7; i <= NF; i++) name = name "_" $i; print $1, $2, name, $3, $4, $5 "K" }' > "$list.tmp"
	mv "$list.tmp" "$list"
	sleep 2
done
