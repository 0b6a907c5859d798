#!/system/bin/sh
# Stand-in for the CPU scheduler that BackgroundService starts: on a phone it applies
# adjustment/Cuprum_Custom/cur_mode to the CPU while screen_on is 1. Here it only reports the mode.
cat "$(dirname "$0")/adjustment/Cuprum_Custom/cur_mode" 2>/dev/null
