#!/bin/sh
# Support script of the generic Unix services. It prints the magic number and
# the protocol version, then reads one call per line: the method name and its
# arguments as "..." words (made for read without -r, then eval). It answers
# each call with one line (a result's lines joined by a space), ERROR when the
# call fails; "stop" ends it. Owner, group and mode are read from a link's
# target, which chown, chgrp and chmod change.
# Numbers (modes, umask, free bytes) are answered in decimal.

set -f
exec 2>/dev/null

# field N of the df line for path $1
gu_df() {
    LC_ALL=C df -Pk -- "$1" | awk 'NR == 2 { print $'"$2"' }'
}

# the permission bits of file $1 (of its target if a link), in decimal
gu_mode() {
    p=`ls -ldL -- "$1"` || return 1
    p=${p%% *}
    p=${p#?}
    m=0
    for b in 256 128 64 32 16 8 4 2 1
    do
        c=${p%"${p#?}"}
        p=${p#?}
        case $c in [rwxst]) m=$((m + b)) ;; esac
    done
    echo $m
}

gu_call() {
    m=$1
    shift
    case $m in
    getFileOwner|getFileOwnerGroup)
        o=`ls -ldL -- "$1"` || return 1
        set -- $o
        [ $m = getFileOwner ] && echo "$3" || echo "$4" ;;
    setFileOwner) chown -- "$2" "$1" ;;
    setFileOwnerGroup) chgrp -- "$2" "$1" ;;
    getFileAttributes) gu_mode "$1" ;;
    setFileAttributes) chmod -- "$2" "$1" ;;
    setFileTimes) [ -e "$1" ] && touch -a -t "$3" -- "$1" && touch -m -t "$4" -- "$1" ;;
    setFileModified) [ -e "$1" ] && touch -m -t "$2" -- "$1" ;;
    getPartitionNames)
        n=`LC_ALL=C df -P | awk 'NR > 1 { print $6 }' | paste -s -d , -`
        [ -n "$n" ] && echo "$n" ;;
    getPartitionFreeSpace)
        n=`gu_df "$1" 4`
        [ -n "$n" ] && echo $((n * 1024)) ;;
    getPartitionFormat)
        d=`gu_df "$1" 6`
        [ -n "$d" ] && mount | awk -v d="$d" '
            { for (i = 1; i < NF; i++) if ($i == "on" && $(i + 1) == d) {
                  t = $(i + 2) == "type" ? $(i + 3) : $(i + 2); gsub(/[(,]/, "", t) } }
            END { if (t == "") exit 1; print t }' ;;
    getSystemUMask) echo $((0`umask`)) ;;
    getEnvironmentVariable)
        case $1 in ''|[0-9]*|*[!A-Za-z0-9_]*) return 1 ;; esac
        eval "printf '%s\n' \"\${$1-}\"" ;;
    *) return 1 ;;
    esac
}

echo 829498192872947
echo 1
while read line
do
    eval "set -- $line"
    [ "$1" = stop ] && exit 0
    if r=`gu_call "$@"`
    then
        printf '%s\n' "$r" | paste -s -d ' ' -
    else
        echo ERROR
    fi
done
