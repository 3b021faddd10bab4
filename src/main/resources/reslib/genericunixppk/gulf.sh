#!/bin/sh
# Deletes files after the Java VM that started this script has exited.
# Usage: gulf.sh -F listfile [-R dirsfile] [-d]
#   -F  file naming one file (or empty directory) to delete per line
#   -R  file naming one directory per line, each deleted with all it holds
#   -d  debug: log what is done to $TMPDIR/gulf.<pid>.log
# The list files and this script are deleted too, and the script's folder
# if that is then empty.

list=
dirs=
log=/dev/null
while getopts F:R:d opt
do
    case $opt in
    F) list=$OPTARG ;;
    R) dirs=$OPTARG ;;
    d) log=${TMPDIR:-/tmp}/gulf.$$.log ;;
    *) echo "usage: $0 -F listfile [-R dirsfile] [-d]" >&2; exit 2 ;;
    esac
done
[ -n "$list" ] || { echo "usage: $0 -F listfile [-R dirsfile] [-d]" >&2; exit 2; }
# the VM closes our output when it exits, and may be stopped by a signal
exec >>"$log" 2>&1 </dev/null
trap '' HUP INT QUIT
[ "$log" = /dev/null ] || set -x

vm=$PPID
while kill -0 "$vm"
do
    sleep 1
done

if [ -n "$dirs" ] && [ -f "$dirs" ]
then
    while IFS= read -r f
    do
        [ -n "$f" ] && rm -rf -- "$f"
    done <"$dirs"
fi
# files first, then the listed directories, deepest first
sorted=`sort -r -- "$list"`
while IFS= read -r f
do
    [ -d "$f" ] || rm -f -- "$f"
done <"$list"
printf '%s\n' "$sorted" | while IFS= read -r f
do
    [ -d "$f" ] && rmdir -- "$f"
done
rm -f -- "$list" "$dirs" "$0"
rmdir -- "${0%/*}"
