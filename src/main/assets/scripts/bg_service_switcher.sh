#!/system/bin/sh
# Turns CuToolbox's accessibility service on (enable) or off (disable) in the secure settings.
service=xyz.fenlevik.cu_toolbox/xyz.fenlevik.cu_toolbox.BackgroundService
current=$(settings get secure enabled_accessibility_services)
[ "$current" = "null" ] && current=""
others=$(echo "$current" | tr ':' '\n' | grep -v -x "$service" | grep -v '^$' | tr '\n' ':')
others=${others%:}
case "$1" in
	enable)
		settings put secure enabled_accessibility_services "${others:+$others:}$service"
		settings put secure accessibility_enabled 1
		;;
	disable)
		if [ -n "$others" ]; then
			settings put secure enabled_accessibility_services "$others"
		else
			settings delete secure enabled_accessibility_services
		fi
		;;
esac
